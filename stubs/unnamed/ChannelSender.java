// Stand-in for Flutter's BasicMessageChannel: hands each message to the messenger under its channel name.
package unnamed;

public class ChannelSender {
    public final ChannelMessenger messenger;
    public final String name;
    public final PayloadCodec codec;

    public ChannelSender(ChannelMessenger messenger, String name, PayloadCodec codec, int defaults) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, ChannelReply reply) {
        messenger.send(name, message, reply);
    }
}
