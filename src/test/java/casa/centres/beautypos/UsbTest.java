/*
 * Checks the USB side of the printer channel with a printer and a mouse attached. The checks cover
 * which devices are listed, permission requests by ids and print answers before and after access
 * is granted.
 */
package casa.centres.beautypos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    static final String PRINTER = "casa.centres.beautypos/printer ";
    /**
     * The printer is attached first, so its id is 1001; the mouse gets 1002.
     */
    static final String ATTACHED = "usb-attach Printer 1208 514\nusb-mouse Mouse 1133 49271\n";

    @Test
    public void onlyDevicesWithABulkOutEndpointAreListed() throws Exception {
        // The mouse is left out, having only an interrupt IN endpoint. The manufacturer and
        // interface values are empty.
        assertEquals("success: [{deviceId=1001, vendorId=1208, productId=514, name=Printer, manufacturer=, "
                + "hasPermission=false, interface=}]\n", new DartSide().play(ATTACHED + PRINTER + "listUsbPrinters {}"));
    }

    @Test
    public void permissionIsAskedForAnAttachedDeviceOnly() throws Exception {
        // The vendor and product request answers false and asks. After usb-allow, the request by
        // id answers true. Unknown ids give "not found".
        assertEquals("success: false\nsuccess: true\nerror: usb_failed USB printer not found\n", new DartSide().play(
                ATTACHED + PRINTER + "requestUsbPermission {\"vendorId\":1208,\"productId\":514}\nusb-allow Printer\n"
                        + PRINTER + "requestUsbPermission {\"deviceId\":1001}\n"
                        + PRINTER + "requestUsbPermission {\"deviceId\":9999,\"vendorId\":1,\"productId\":2}"));
    }

    @Test
    public void printSendsTheBytesOnceAllowed() throws Exception {
        // The first print fails for lack of permission. After usb-allow, the five bytes reach the
        // printer.
        assertEquals("error: usb_failed USB permission not granted\nsuccess: null\nusb printer got: 1b 40 00 ff c8\n",
                new DartSide().play(ATTACHED + PRINTER + "printUsb {\"deviceId\":1001,\"bytes\":[27]}\n"
                        + "usb-allow Printer\n" + PRINTER + "printUsb {\"deviceId\":1001,\"bytes\":[27,64,0,255,200]}"));
    }
}
