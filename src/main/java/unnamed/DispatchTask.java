/*
 * Runnable whose kind picks one small action, and callers post it to a handler or the UI thread.
 * Kind 0 drains the instance manager's garbage-collected references and reschedules the release
 * task. Kind 1 prefetches the default font manager. Kinds 3 and 4 answer a method result with
 * notImplemented or success(null). Kind 5 calls e(false) on its target. Kind 2 does nothing, and
 * any other kind posts pause and stop lifecycle events.
 */
package unnamed;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                var instanceManager = (InstanceRegistry) target;
                // Once the manager is released, the drain stops and nothing is rescheduled.
                if (instanceManager.released) {
                    return;
                } else {
                    while (true) {
                        // Each polled reference belongs to an instance that was garbage collected.
                        // The loop drains every queued reference before scheduling the next pass.
                        var weakInstance = (InstanceReference) instanceManager.referenceQueue.poll();
                        if (weakInstance == null) {
                            // Once the queue is empty, the manager's releaseTask is posted again
                            // after releaseInterval, so the check repeats periodically.
                            instanceManager.handler.postDelayed(instanceManager.releaseTask, instanceManager.releaseInterval);
                            return;
                        }

                        var instances = instanceManager.referenceIds;

                        // Only the first removal of a reference returns its id, so a reference
                        // polled twice does not send a second notice.
                        Long identifier = (Long) instances.remove(weakInstance);

                        if (identifier != null) {
                            instanceManager.weakInstances.remove(identifier);
                            instanceManager.strongInstances.remove(identifier);

                            ReleaseNotifier notifier = instanceManager.releaseNotifier;
                            ReferenceApi api = ((ReferenceApi) notifier.api);

                            // After the weak and strong entries are dropped, the Dart side is told
                            // through removeStrongReference with the id as the only argument. The
                            // reply goes to ReplyForwarder.
                            var functionRemoveStrongReference = new StrongReferenceRelease((long) identifier);
                            var channel = new ChannelSender(api.messenger,
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                    (PayloadCodec) ReferenceApi.codec.get(), 8);
                            channel.send(Lists.of(identifier),
                                    new ReplyForwarder(0, functionRemoveStrongReference));
                        }
                    }
                }
            // Case 0 only ever leaves from inside its loop, so it never falls through into this
            // case.
            case 1:
                ((EngineLoaderHost) target).loader.flutterJni.prefetchDefaultFontManager();
                return;

            case 2:
                // Kind 2 is a no-op.
                break;

            case 3:
                ((MethodResult) target).notImplemented();
                break;

            case 4:
                ((MethodResult) target).success(null);
                return;

            case 5:
                ((io.flutter.plugin.platform.c) target).e(false);
                return;

            default:
                // Pause is sent only when no activity is resumed. Stop is sent only when none is
                // started and a pause was already sent, so stop never comes before pause. Example:
                // resumedCount 0 and startedCount 1 send only ON_PAUSE.
                AppLifecycleTracker observer = (AppLifecycleTracker) target;
                LifecycleHub registry = observer.registry;
                if (observer.resumedCount == 0) {
                    observer.pauseSent = true;
                    registry.handleEvent(LifecycleEvent.ON_PAUSE);
                }

                if (observer.startedCount == 0 && observer.pauseSent) {
                    registry.handleEvent(LifecycleEvent.ON_STOP);
                    observer.stopSent = true;
                }
        }
    }
}
