// Stand-in for Flutter's platform-view class named c: records the flag it is given.
package io.flutter.plugin.platform;

public class c {
    public boolean flag;

    public void e(boolean flag) {
        this.flag = flag;
    }
}
