// Stand-in for the webview plugin's listener that tells Dart of released instances through its API.
package unnamed;

public class ReleaseNotifier {
    public ReferenceApi api;
}
