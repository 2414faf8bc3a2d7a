/*
 * Drives the app's channels from a line script and logs the answers and device effects into out,
 * which play returns. Each line is either a channel call, sent through call with its JSON
 * arguments converted by plain, or a command that changes the simulated device: paired Bluetooth
 * printers, attached USB devices, USB grants, device ownership, files and permission answers. The
 * nested Robolectric shadows derive USB device ids, capture data sent on a USB connection and
 * record package installer sessions so that call can report them. Reply turns each channel answer
 * into one logged line.
 */
package casa.centres.beautypos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import unnamed.BluetoothPrinter;
import unnamed.ChannelCall;
import unnamed.MethodResult;

/**
 * The example that plays the Dart side: launches MainActivity under Robolectric, puts the printers that the
 * script names onto the device and sends each call line through the channels that the activity registered.
 * Run: mvn -q test -Dtest=DartSide -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * setup runs the activity through creation, so its channels are already registered on
     * messenger. Each DartSide builds its own activity.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final StringBuilder out = new StringBuilder();
    /**
     * Insertion order makes the bonded devices list in script order. The whole set is handed to
     * the adapter again on each bt-pair.
     */
    final Set<BluetoothDevice> paired = new LinkedHashSet<>();

    @Test
    public void run() throws Exception {
        // The script path comes from the script system property.
        System.out.print(play(Files.readString(Paths.get(System.getProperty("script")))));
    }

    /** Plays each line of the script and answers what the Dart side and the devices saw. */
    public String play(String script) throws Exception {
        // $CACHE is replaced before splitting. Each line splits into at most three words, so JSON
        // containing spaces stays whole in the third word.
        for (String line : script.replace("$CACHE", activity.getCacheDir().getPath()).split("\n")) {
            String[] words = line.trim().split(" +", 3);
            // A slash in the first word marks a channel call. A call line with no third word
            // passes null arguments.
            if (words[0].contains("/")) {
                call(words[0], words[1], words.length > 2 ? plain(new JSONObject(words[2])) : null);
            } else if (words[0].equals("bt-pair")) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(words[2]);
                shadowOf(device).setName(words[1]);
                paired.add(device);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
            } else if (words[0].equals("usb-attach") || words[0].equals("usb-mouse")) {
                // The third word holds the vendor and product ids separated by a space, e.g. "1208
                // 514". usb-attach builds a printer and usb-mouse builds a mouse.
                attach(words[1], words[2].split(" "), words[0].equals("usb-attach"));
            } else if (words[0].equals("usb-allow")) {
                // Grants access to every attached device whose product name equals the second
                // word.
                for (UsbDevice device : usbManager().getDeviceList().values()) {
                    if (words[1].equals(device.getProductName())) {
                        usbManager().grantPermission(device);
                    }
                }
            } else if (words[0].equals("owner")) {
                // "owner on" makes AdminReceiver the device owner; any other word clears the
                // owner.
                shadowOf(activity.getSystemService(DevicePolicyManager.class)).setDeviceOwner(
                        words[1].equals("on") ? new ComponentName(activity, AdminReceiver.class) : null);
            } else if (words[0].equals("file")) {
                // "file PATH N" writes N bytes counting 0, 1, 2 and so on. The byte cast wraps, so
                // byte 256 is 0 again in a 3000-byte file.
                byte[] bytes = new byte[Integer.parseInt(words[2])];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) i;
                }
                Files.createDirectories(Paths.get(words[1]).getParent());
                Files.write(Paths.get(words[1]), bytes);
            } else if (words[0].equals("permission")) {
                boolean grant = words[1].equals("grant");
                // Answers the activity's last runtime permission request with a grant or a deny.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (grant) {
                    // The permission is granted to the application only on a grant; a deny leaves
                    // it ungranted.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                // Delivers the result the way the system would: -1 is RESULT_OK, and each result
                // is 0 for granted or -1 for denied.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? 0 : -1}));
            }
        }
        return out.toString();
    }

    UsbManager usbManager() {
        return (UsbManager) activity.getSystemService("usb");
    }

    /** A printer: one interface with a bulk OUT endpoint; else a mouse: one interrupt IN endpoint. */
    void attach(String product, String[] ids, boolean printer) {
        // Interface class 7 is the USB printer class and 3 is HID. The endpoint address 0x01 is
        // OUT and 0x81 is IN; type 2 is bulk and 3 is interrupt, each with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, printer ? 7 : 3, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(printer ? 0x01 : 0x81, printer ? 2 : 3, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // Devices are named in attach order, so the first is /dev/bus/usb/001/001, which DeviceIds
        // turns into id 1001.
        String name = "/dev/bus/usb/001/00" + (usbManager().getDeviceList().size() + 1);
        // The two ids are parsed as vendor and then product, and the product name comes from the
        // script. The final false adds the device without permission, which usb-allow grants
        // later.
        shadowOf(usbManager()).addOrUpdateUsbDevice(new UsbDevice.Builder(name, Integer.parseInt(ids[0]),
                Integer.parseInt(ids[1]), 0, 0, 0, null, product, "1.0", new UsbConfiguration[] {configuration},
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }), false);
    }

    void call(String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        // Cleared so that only an installer session opened by this call is reported.
        RecordingSession.written = null;
        activity.messenger.invokeMethod(channel, new ChannelCall(method, arguments), reply);
        // Waits until the call is answered, or until it parked its result as the activity's
        // pending permission result (answered by a later permission line), or for 500 rounds. Each
        // round runs the main looper's posted work and sleeps 10 ms so background threads can
        // progress.
        for (int wait = 0; reply.answer == null && activity.pendingPermissionResult != reply && wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (RecordingSession.written != null) {
            say("installer session: " + RecordingSession.written.size() + " bytes, committed " + RecordingSession.committed);
            // Sends a success status to the receiver the app handed to commit, as the installer
            // would.
            RecordingSession.statusReceiver.sendIntent(activity, 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            // Idling lets the status broadcast reach the app's receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Activities started from the application context, such as the relaunch after an
            // install, are read here, apart from the activity's own starts.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                say("installer result started: " + started.getAction() + " " + started.getComponent().getShortClassName());
            }
        }
        if (method.equals("printBluetooth") && "success: null".equals(reply.answer)) {
            // After a successful print, reads what reached the shadow RFCOMM socket for that
            // address and the SPP UUID.
            String address = (String) ((Map) arguments).get("address");
            say("bluetooth printer got: " + hex(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)).getOutputStreamSink().readAllBytes()));
        }
        if (method.equals("printUsb") && "success: null".equals(reply.answer)) {
            // received holds what PrinterConnection copied when the interface was released.
            say("usb printer got: " + hex(PrinterConnection.received.toByteArray()));
        }
        // Logs activities the activity started, such as the permission dialog, an install VIEW or
        // the settings screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            say("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }

    void say(String line) {
        out.append(line).append('\n');
    }

    /**
     * Two lowercase hex digits per byte, separated by spaces. A negative byte formats as unsigned,
     * so (byte) 200 gives c8.
     */
    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** JSON objects and arrays as the maps and lists that Flutter's codec hands over. */
    static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }

    /** The bus and device numbers of the device's name give its id, as on a device. */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            // For "/dev/bus/usb/001/002" the split gives an empty first part, so parts 4 and 5 are
            // "001" and "002", and the id is 1 * 1000 + 2 = 1002.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** Keeps the outgoing data that reached the printer before the interface is released. */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * This static buffer persists across scripts. Each release resets it first, so it holds
         * only the data of the last transfer.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            try {
                received.reset();
                // Reads every byte still pending in the shadow's outgoing stream before the
                // superclass release.
                received.write(getOutgoingDataStream().readNBytes(getOutgoingDataStream().available()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return super.releaseInterface(usbInterface);
        }
    }

    /**
     * Keeps what the app writes into a package installer session, whether it committed it and where the result
     * goes; Robolectric's own commit would send a result without a status at once.
     */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * These are static so call can read them after the app is done with the session. written
         * stays null until openWrite runs.
         */
        static ByteArrayOutputStream written;
        static boolean committed;
        static IntentSender statusReceiver;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            written = new ByteArrayOutputStream();
            committed = false;
            // FilterOutputStream funnels array writes through write(int), so the override sees
            // every byte, copies it and passes it on.
            return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                @Override
                public void write(int b) throws IOException {
                    written.write(b);
                    super.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only records the commit. call later sends the status to this receiver.
            committed = true;
            RecordingSession.statusReceiver = statusReceiver;
        }
    }

    /**
     * Being an inner class, its answers go into this DartSide's out. The field is volatile because
     * a handler may answer from a background thread while the caller polls it.
     */
    class Reply extends MethodResult {
        volatile String answer;

        void answer(String text) {
            answer = text;
            say(text);
        }

        @Override
        public void success(Object result) {
            answer("success: " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error: " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }
    }
}
