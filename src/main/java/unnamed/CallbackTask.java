/*
 * Runnable whose kind picks one of three callbacks. Kind 0 passes the argument to success on a
 * wrapped result's delegate. Kind 1 forwards a JavaScript channel message to the Dart side over
 * the pigeon postMessage channel. Any other kind reports an exception as a usb_failed error on a
 * method result.
 */
package unnamed;

public final class CallbackTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MethodResult) ((MethodResult) target).delegate).success(argument);
                return;

            case 1: {
                var channel = (ScriptChannel) target;
                String message = (String) argument;
                ScriptChannelApi api = channel.api;
                ResultCallback callback = new ResultCallback(0);
                ApiRegistrar registrar = api.registrar;
                // If the channel object is not registered in the instance manager, nothing is sent
                // and the callback receives a missing-instance-error instead.
                if (!((InstanceRegistry) registrar.instanceManager).containsInstance(channel)) {
                    callback.accept(new ChannelError("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    ChannelMessenger messenger = (ChannelMessenger) registrar.messenger;
                    PayloadCodec codec = registrar.codec();
                    // Sends the list [channel, message], and ChannelReply kind 4 routes the reply
                    // to the callback.
                    new ChannelSender(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, 8)
                            .send(Lists.of(channel, message), new ChannelReply(4, callback));
                }
                return;
            }

            // Reached for UsbPrintTask's kind 2. The exception's message becomes the error
            // message, with no details.
            default: {
                var finalResult = (MethodResult) target;
                var e = (Exception) argument;
                finalResult.error("usb_failed", e.getMessage(), null);
            }
        }
    }
}
