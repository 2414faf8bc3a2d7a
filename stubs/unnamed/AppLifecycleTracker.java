// Stand-in for androidx lifecycle's process lifecycle owner: counts of started and resumed activities.
package unnamed;

public class AppLifecycleTracker {
    public final LifecycleHub registry = new LifecycleHub();
    public int resumedCount;
    public int startedCount;
    public boolean pauseSent = true;
    public boolean stopSent = true;
}
