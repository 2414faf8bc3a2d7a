// Stand-in for the webview plugin's weak reference to an instance, queued when the instance is collected.
package unnamed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class InstanceReference extends WeakReference<Object> {
    public InstanceReference(Object instance, ReferenceQueue<Object> queue) {
        super(instance, queue);
    }
}
