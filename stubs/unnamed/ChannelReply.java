// Stand-in for the webview plugin's reply handler: hands Dart's reply to its callback.
package unnamed;

import java.util.function.Consumer;

public class ChannelReply {
    public final int kind;
    public final Consumer<Object> callback;

    public ChannelReply(int kind, Consumer<Object> callback) {
        this.kind = kind;
        this.callback = callback;
    }

    public void reply(Object reply) {
        callback.accept(reply);
    }
}
