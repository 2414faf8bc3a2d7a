// Stand-in for the webview plugin's instance-manager reply handler: hands Dart's reply to its callback.
package unnamed;

import java.util.function.Consumer;

public class ReplyForwarder extends ChannelReply {
    public ReplyForwarder(int kind, Consumer<Object> callback) {
        super(kind, callback);
    }
}
