// Stand-in for the webview plugin's JavaScriptChannel: the channel and the API it posts through.
package unnamed;

public class ScriptChannel {
    public ScriptChannelApi api;
}
