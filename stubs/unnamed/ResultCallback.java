// Stand-in for the webview plugin's result callback: keeps the result it is given.
package unnamed;

import java.util.function.Consumer;

public class ResultCallback implements Consumer<Object> {
    public final int kind;
    public Object result;

    public ResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        this.result = result;
    }
}
