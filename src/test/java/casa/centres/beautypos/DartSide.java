package casa.centres.beautypos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowActivity;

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
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final StringBuilder out = new StringBuilder();
    final Set<BluetoothDevice> paired = new LinkedHashSet<>();

    @Test
    public void run() throws Exception {
        System.out.print(play(Files.readString(Paths.get(System.getProperty("script")))));
    }

    /** Plays each line of the script and answers what the Dart side and the devices saw. */
    public String play(String script) throws Exception {
        for (String line : script.split("\n")) {
            String[] words = line.trim().split(" +", 3);
            if (words[0].contains("/")) {
                call(words[0], words[1], words.length > 2 ? plain(new JSONObject(words[2])) : null);
            } else if (words[0].equals("bt-pair")) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(words[2]);
                shadowOf(device).setName(words[1]);
                paired.add(device);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
            } else if (words[0].equals("permission")) {
                boolean grant = words[1].equals("grant");
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant ? 0 : -1});
            }
        }
        return out.toString();
    }

    void call(String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.messenger.invokeMethod(channel, new ChannelCall(method, arguments), reply);
        for (int wait = 0; reply.answer == null && activity.pendingPermissionResult != reply && wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (method.equals("printBluetooth") && "success: null".equals(reply.answer)) {
            String address = (String) ((Map) arguments).get("address");
            say("bluetooth printer got: " + hex(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)).getOutputStreamSink().readAllBytes()));
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            say("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }

    void say(String line) {
        out.append(line).append('\n');
    }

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
