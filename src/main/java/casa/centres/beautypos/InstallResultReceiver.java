/*
 * Receives the outcome of a package installer commit; on success it relaunches this app's own
 * launch activity in a new task, and any other status is only logged as a warning.
 */
package casa.centres.beautypos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // A missing status extra counts as a failure, so an intent without it goes to the warning
        // branch.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            final Intent launchIntent =
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent is null when the package has no launchable activity, and then
            // nothing starts; NEW_TASK is required because a receiver context has no activity task
            // to start into.
            if(launchIntent != null)
               launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(launchIntent != null)
                context.startActivity(launchIntent);
        } else {
            Log.w("CafePosUpdate", "Silent install failed with status " + status);
        }
    }
}
