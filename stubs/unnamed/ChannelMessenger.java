// Stand-in for Flutter's binary messenger: routes Dart's method calls to the handler set for the channel
// and keeps the messages sent to Dart.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelMessenger {
    public final Map<String, CallHandler> handlers = new HashMap<>();
    public final List<Object[]> sent = new ArrayList<>();

    public void setMethodCallHandler(String channel, CallHandler handler) {
        handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, ChannelCall call, MethodResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void send(String channel, Object message, ChannelReply reply) {
        sent.add(new Object[] {channel, message, reply});
    }
}
