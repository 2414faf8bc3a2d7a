// Stand-in for the webview plugin's API registrar: its instance manager, messenger and codec.
package unnamed;

public class ApiRegistrar {
    public InstanceRegistry instanceManager;
    public ChannelMessenger messenger;
    public final PayloadCodec codec = new PayloadCodec();

    public PayloadCodec codec() {
        return codec;
    }
}
