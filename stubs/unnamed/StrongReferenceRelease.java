// Stand-in for the webview plugin's callback of removeStrongReference: keeps the result for its identifier.
package unnamed;

public class StrongReferenceRelease extends ResultCallback {
    public final long identifier;

    public StrongReferenceRelease(long identifier) {
        super(0);
        this.identifier = identifier;
    }
}
