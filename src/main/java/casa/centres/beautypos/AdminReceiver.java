/*
 * Device admin receiver with no overrides; all of its handling comes from the platform base class.
 */
package casa.centres.beautypos;

import android.app.admin.DeviceAdminReceiver;

public final class AdminReceiver extends DeviceAdminReceiver {
}
