/*
 * Checks the update channel through DartSide scripts. The checks cover offering an APK by content
 * URI only when it is under a configured root, a silent session install with a relaunch when the
 * app is device owner, no relaunch on a failed install status, owner-only install rights and
 * opening the install settings.
 */
package casa.centres.beautypos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String UPDATE = "casa.centres.beautypos/update ";

    @Test
    public void apkUnderARootIsOfferedByContentUri() throws Exception {
        DartSide side = new DartSide();
        // The data directory lies above the files directory, so this APK is under no configured
        // root.
        String outside = side.activity.getDataDir() + "/outside.apk";
        assertEquals("success: null\nstarted: android.intent.action.VIEW "
                        + "content://casa.centres.beautypos.fileprovider/files/app.apk application/vnd.android.package-archive\n"
                        + "error: install_failed Failed to find configured root that contains " + outside + "\n",
                side.play("file " + side.activity.getFilesDir() + "/app.apk 10\nfile " + outside + " 10\n"
                        + UPDATE + "installApk {\"path\":\"" + side.activity.getFilesDir() + "/app.apk\"}\n"
                        + UPDATE + "installApk {\"path\":\"" + outside + "\"}"));
    }

    @Test
    public void ownerInstallsSilentlyAndIsRelaunched() throws Exception {
        DartSide side = new DartSide();
        // With the app as owner, the 3000-byte APK goes through an installer session that is
        // committed. The success status then relaunches MainActivity.
        assertEquals("success: null\ninstaller session: 3000 bytes, committed true\n"
                        + "installer result started: android.intent.action.MAIN .MainActivity\n",
                side.play("file $CACHE/app.apk 3000\nowner on\n" + UPDATE + "installApk {\"path\":\"$CACHE/app.apk\"}"));
        // The session must receive the file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(side.activity.getCacheDir() + "/app.apk")),
                DartSide.RecordingSession.written.toByteArray());
    }

    @Test
    public void failedInstallDoesNotRelaunch() {
        DartSide side = new DartSide();
        new InstallResultReceiver().onReceive(side.activity.getApplication(),
                new Intent().putExtra("android.content.pm.extra.STATUS", 1));
        assertNull(shadowOf(side.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void onlyTheDeviceOwnerMayInstallWithoutAsking() throws Exception {
        String calls = UPDATE + "isDeviceOwner {}\n" + UPDATE + "canInstallApk {}\n";
        // Both queries answer false before "owner on" and true after it.
        assertEquals("success: false\nsuccess: false\nsuccess: true\nsuccess: true\n",
                new DartSide().play(calls + "owner on\n" + calls));
    }

    @Test
    public void installSettingsOpenForThisApp() throws Exception {
        // The settings screen opens with this app's package URI.
        assertEquals("success: null\nstarted: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:casa.centres.beautypos null\n",
                new DartSide().play(UPDATE + "openInstallSettings {}"));
    }
}
