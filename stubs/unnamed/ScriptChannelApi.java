// Stand-in for the webview plugin's JavaScriptChannel API: holds its registrar.
package unnamed;

public class ScriptChannelApi {
    public ApiRegistrar registrar;
}
