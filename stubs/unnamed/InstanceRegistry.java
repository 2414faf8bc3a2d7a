// Stand-in for the webview plugin's instance manager: identifiers of weakly and strongly held instances.
package unnamed;

import android.os.Handler;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds identifier maps for weakly and strongly held instances; containsInstance scans only the
 * weak references, comparing by identity.
 */
public class InstanceRegistry {
    public boolean released;
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public Handler handler;
    public final Runnable releaseTask = new DispatchTask(0, this);
    public long releaseInterval = 3000;
    public final Map<InstanceReference, Long> referenceIds = new HashMap<>();
    public final Map<Long, InstanceReference> weakInstances = new HashMap<>();
    public final Map<Long, Object> strongInstances = new HashMap<>();
    public ReleaseNotifier releaseNotifier;

    public boolean containsInstance(Object instance) {
        for (InstanceReference reference : weakInstances.values()) {
            if (reference.get() == instance) {
                return true;
            }
        }
        return false;
    }
}
