// Stand-in for the webview plugin's instance manager API: its messenger and shared codec.
package unnamed;

import java.util.function.Supplier;

public class ReferenceApi {
    public static final Supplier<Object> codec = PayloadCodec::new;
    public ChannelMessenger messenger;
}
