/*
 * Wires two Flutter method channels, one for printing and one for app updates, to the same handler
 * class with different kinds. Both channels call back into this activity. installApk installs a
 * downloaded APK in one of two ways. Without device owner rights it builds a FileProvider content
 * URI and opens the system installer. As device owner it streams the file into a package installer
 * session and commits it, and InstallResultReceiver gets the outcome. A Bluetooth permission
 * request parks its method result in pendingPermissionResult until the permission callback answers
 * it.
 */
package casa.centres.beautypos;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.ChannelMessenger;
import unnamed.Closer;
import unnamed.FileRoots;
import unnamed.Messages;
import unnamed.MethodResult;
import unnamed.PrinterMethodHandler;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_CODE;
    /**
     * Set by the printer handler just before it requests BLUETOOTH_CONNECT with request code 42,
     * then answered and cleared in onRequestPermissionsResult. A second request made before the
     * answer arrives overwrites the first result, and that first result is never answered.
     */
    public MethodResult pendingPermissionResult;
    public final String printerComponent;
    public final String updateComponent;

    static {
        DEFAULT_CODE = 0;
    }

    /**
     * These channel names are the ones passed to configureFlutterEngine: handler kind 0 serves the
     * printer name and kind 1 serves the update name.
     */
    public MainActivity() {
        this.printerComponent = "casa.centres.beautypos/printer";
        this.updateComponent = "casa.centres.beautypos/update";
    }

    @Override
    public final void configureFlutterEngine(final ChannelMessenger messenger) {
        // The kind argument selects the set of methods: 0 handles printer calls, and any other
        // value handles install and update calls.
        messenger.setMethodCallHandler(printerComponent, new PrinterMethodHandler(this, 0));
        messenger.setMethodCallHandler(updateComponent, new PrinterMethodHandler(this, 1));
    }

    /**
     * Throws IOException from session creation, opening, writing or commit. A file that does not
     * exist is reported through Messages.fail before returning. A path outside every FileProvider
     * root goes to Messages.reject.
     */
    public final void installApk(final File file) throws IOException {
        if (!file.exists()) {
            Messages.fail("Downloaded APK does not exist");
            return;
        }
        // Without device owner rights the APK goes to the system installer via a content URI.
        if (!(isDeviceOwner())) {
            // Gets the roots configured for the authority "<package>.fileprovider". The APK must
            // lie under one of them to get a content URI.
            FileRoots fileRoots = FileProvider.getPathStrategy(this, getPackageName() + ".fileprovider", 0);
            String apkPath;
            try {
                // The canonical path resolves ".." segments and symbolic links before the prefix
                // comparison below, so a path cannot look as if it sits under a root when it does
                // not.
                apkPath = file.getCanonicalPath();
            } catch (IOException e) {
                Messages.failForFile(file, "Failed to resolve canonical path for ");
                return;
            }
            Map.Entry bestMatch = null;
            for (Map.Entry entry : (Set<Map.Entry>) fileRoots.roots.entrySet()) {
                String baseAbsolutePath = ((File) entry.getValue()).getPath();
                String trimmedApkPath = FileProvider.removeTrailingSlash(apkPath);
                String trimmedBasePath = FileProvider.removeTrailingSlash(baseAbsolutePath);
                // Matches a root only on an exact path or a prefix followed by "/", so
                // /x/files2/a.apk does not match root /x/files. When several roots match, the
                // longest one wins. Example: with roots /x/files and /x/files/updates and the APK
                // /x/files/updates/a.apk, both roots match and /x/files/updates is chosen.
                if ((trimmedApkPath.equals(trimmedBasePath) || trimmedApkPath.startsWith(trimmedBasePath + "/"))
                        && (bestMatch == null || baseAbsolutePath.length() > ((File) bestMatch.getValue()).getPath().length())) {
                    bestMatch = entry;
                }
            }
            if (bestMatch != null) {
                String relativePath;
                String baseAbsolutePath = ((File) bestMatch.getValue()).getPath();
                // Skips the separator unless the root already ends in "/". Example: root "/a/b"
                // has length 4, so "/a/b/c.apk".substring(5) gives "c.apk".
                if (baseAbsolutePath.endsWith("/")) {
                    relativePath = apkPath.substring(baseAbsolutePath.length());
                } else {
                    relativePath = apkPath.substring(baseAbsolutePath.length() + 1);
                }
                String rootName = (String) bestMatch.getKey();
                Uri builtUri = new Uri.Builder().scheme("content")
                        .authority(fileRoots.authority)
                        .encodedPath(Uri.encode(rootName) + "/" + Uri.encode(relativePath, "/"))
                        .build();
                // The read grant lets the installer open the content URI. NEW_TASK starts the
                // installer in its own task.
                Intent viewIntent = new Intent("android.intent.action.VIEW")
                        .setDataAndType(builtUri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent);
                return;
            }
            Messages.reject("Failed to find configured root that contains " + apkPath);
            return;
        }
        // As device owner the APK is written into a package installer session and committed silently.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // A full-install session replaces the whole package with the written APK.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // The session is told the exact file length of the single entry it will receive.
            OutputStream output = session.openWrite("package.apk", 0L, file.length());
            try {
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies the file in 8 KB chunks until read returns -1 at end of file.
                    for (int bytesRead = input.read(buffer); bytesRead >= 0; bytesRead = input.read(buffer)) {
                        output.write(buffer, 0, bytesRead);
                    }
                } catch (Throwable throwable) {
                    // On any failure the input is closed with the original throwable kept. The
                    // throwable is then rethrown so the outer blocks close the output and the
                    // session as well.
                    Closer.closeAfter(input, throwable);
                    throw throwable;
                }
                input.close();
            } catch (Throwable throwable) {
                Closer.closeAfter(output, throwable);
                throw throwable;
            }
            output.close();
            // The broadcast is explicit to InstallResultReceiver. The session id serves as the
            // request code, so each session gets its own PendingIntent. FLAG_MUTABLE lets the
            // installer add the status extra that the receiver reads.
            Intent resultIntent = new Intent(this, InstallResultReceiver.class);
            resultIntent.setAction("casa.centres.beautypos.INSTALL_RESULT");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this, sessionId, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Commit returns at once, and the install result arrives later in
            // InstallResultReceiver, not here.
            session.commit(pendingIntent.getIntentSender());
        } catch (Throwable throwable) {
            Closer.closeAfter(session, throwable);
            throw throwable;
        }
        // Closing the session after commit does not cancel the install that was handed to the
        // system.
        session.close();
    }

    /**
     * Asks DevicePolicyManager whether this package is the device owner; this choice decides which
     * install path installApk takes.
     */
    public final boolean isDeviceOwner() {
        Object service = getSystemService("device_policy");
        DevicePolicyManager policyManager = (DevicePolicyManager) service;
        return policyManager.isDeviceOwnerApp(getPackageName());
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 42, used by requestBluetoothPermission, is handled. An empty
        // grantResults array, for example from a cancelled dialog, answers false. The pending
        // result is cleared even when it was already null.
        if (requestCode == 42) {
            if (pendingPermissionResult != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissionResult.success(true);
                } else {
                    pendingPermissionResult.success(false);
                }
            }
            pendingPermissionResult = null;
        }
    }
}
