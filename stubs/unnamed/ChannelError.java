// Stand-in for the webview plugin's FlutterError: an error code, message and details.
package unnamed;

public class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
