/*
 * Checks the Bluetooth side of the printer channel through DartSide scripts. The checks cover
 * listing paired printers behind the runtime permission, answers to the permission dialog, the
 * bytes a print writes to the RFCOMM socket, printing without blocking the main thread, and how
 * bad addresses are answered.
 */
package casa.centres.beautypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChannelCall;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The trailing space lets the constant prefix a method name on a script line. It is trimmed
     * where the bare channel name is needed.
     */
    static final String PRINTER = "casa.centres.beautypos/printer ";
    /**
     * This is the line DartSide logs when the activity starts the runtime permission request.
     */
    static final String ASK = "started: android.content.pm.action.REQUEST_PERMISSIONS null null\n";

    @Test
    public void pairedPrintersAreListedOnceThePermissionIsGranted() throws Exception {
        DartSide side = new DartSide();
        side.play("bt-pair Kitchen 00:11:22:33:44:55\nbt-pair Counter 66:77:88:99:AA:BB");
        // Clears the second paired device's name, so the listing falls back to its address, as in
        // the expected second entry.
        shadowOf(side.paired.toArray(new BluetoothDevice[0])[1]).setName(null);
        // Before the grant the list is empty. After the request and the grant, both devices are
        // listed in pairing order.
        assertEquals("success: []\n" + ASK + "success: true\n"
                        + "success: [{name=Kitchen, address=00:11:22:33:44:55}, {name=66:77:88:99:AA:BB, address=66:77:88:99:AA:BB}]\n",
                side.play(PRINTER + "listBluetoothPrinters {}\n" + PRINTER + "requestBluetoothPermission {}\n"
                        + "permission grant\n" + PRINTER + "listBluetoothPrinters {}"));
    }

    @Test
    public void permissionAnswersTheDialog() throws Exception {
        // A deny answers false. The next request asks again, and a grant answers true. A third
        // request, with the permission held, answers true with no dialog logged.
        assertEquals(ASK + "success: false\n" + ASK + "success: true\nsuccess: true\n", new DartSide().play(
                PRINTER + "requestBluetoothPermission {}\npermission deny\n" + PRINTER + "requestBluetoothPermission {}\n"
                        + "permission grant\n" + PRINTER + "requestBluetoothPermission {}"));
    }

    @Test
    public void printWritesTheBytesToTheSocket() throws Exception {
        // The bytes 27, 64, 0, 255 and 200 come back as 1b 40 00 ff c8; 255 and 200 arrive as the
        // unsigned values of signed bytes.
        assertEquals("success: null\nbluetooth printer got: 1b 40 00 ff c8\n", new DartSide().play(
                PRINTER + "printBluetooth {\"address\":\"00:11:22:33:44:55\",\"bytes\":[27,64,0,255,200]}"));
    }

    @Test
    public void printConnectsOffTheMainThread() throws Exception {
        DartSide side = new DartSide();
        DartSide.Reply reply = side.new Reply();
        // Calls the messenger directly instead of play, so the answer can be inspected before the
        // main looper runs any posted work.
        side.activity.messenger.invokeMethod(PRINTER.trim(), new ChannelCall("printBluetooth",
                Map.of("address", "00:11:22:33:44:55", "bytes", List.of(27))), reply);
        // A null answer right after invokeMethod shows the handler did not connect and answer
        // synchronously on the calling thread.
        assertNull("the main thread waited for the printer", reply.answer);
        while (reply.answer == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("success: null", reply.answer);
    }

    @Test
    public void printWithoutAddressIsRejected() throws Exception {
        // An address of one space counts as missing, like a missing address.
        assertEquals("error: invalid_arguments Bluetooth address or bytes missing\n",
                new DartSide().play(PRINTER + "printBluetooth {\"address\":\" \",\"bytes\":[27]}"));
    }

    @Test
    public void adapterFailureAnswersBluetoothFailed() throws Exception {
        // "00:11" is not a full address. The adapter's own error message comes back under the
        // bluetooth_failed code.
        assertEquals("error: bluetooth_failed 00:11 is not a valid Bluetooth address\n",
                new DartSide().play(PRINTER + "printBluetooth {\"address\":\"00:11\",\"bytes\":[27]}"));
    }
}
