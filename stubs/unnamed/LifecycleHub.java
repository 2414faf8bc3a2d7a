// Stand-in for androidx lifecycle's LifecycleRegistry: records the last event it handled.
package unnamed;

public class LifecycleHub {
    public LifecycleEvent lastEvent;

    public void handleEvent(LifecycleEvent event) {
        lastEvent = event;
    }
}
