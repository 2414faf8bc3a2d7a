// Stand-in for Flutter's engine holder: its loader and the loader's JNI bridge.
package unnamed;

public class EngineLoaderHost {
    public final Loader loader = new Loader();

    public static class Loader {
        public final Jni flutterJni = new Jni();
    }

    public static class Jni {
        public boolean fontManagerPrefetched;

        public void prefetchDefaultFontManager() {
            fontManagerPrefetched = true;
        }
    }
}
