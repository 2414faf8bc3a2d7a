/*
 * Finds an attached USB device by id or by vendor and product, asks the user for access to it, and
 * sends a byte array to it. requestPermission and print both resolve the device through find and
 * check its permission with UsbManager. print needs that permission already granted; it then picks
 * a bulk OUT endpoint and hands an opened connection to send. send claims the interface, does one
 * bulk transfer and closes the connection in every case. Each failure the code checks for is
 * thrown as IllegalStateException through Messages.fail.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Collection;
import java.util.Objects;

public abstract class UsbPrinter {
    public static boolean requestPermission(Context context, Integer deviceId, Integer vendorId, Integer productId) {
        UsbManager manager = (UsbManager) context.getSystemService("usb");
        UsbDevice device = find(manager, deviceId, vendorId, productId);
        // Returns true at once when access is already granted. Otherwise the system dialog is
        // requested and false is returned; the user's answer arrives later as a broadcast with the
        // action below.
        if (manager.hasPermission(device)) {
            return true;
        }
        Intent intent = new Intent("casa.centres.beautypos.USB_PERMISSION").setPackage(context.getPackageName());
        // The PendingIntent is mutable so the system can add the device and grant-result extras to
        // the broadcast.
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        return false;
    }

    public static void print(Context context, Integer deviceId, Integer vendorId, Integer productId, byte[] bytes) {
        UsbManager manager = (UsbManager) context.getSystemService("usb");
        UsbDevice device = find(manager, deviceId, vendorId, productId);
        if (!manager.hasPermission(device)) {
            // fail throws, so the endpoint search only runs once permission is held.
            Messages.fail("USB permission not granted");
        }
        // The first interface with a bulk OUT endpoint, as listUsbPrinters picks it.
        for (int j = 0; j < device.getInterfaceCount(); ++j) {
            UsbInterface usbInterface = device.getInterface(j);
            for (int k = 0; k < usbInterface.getEndpointCount(); ++k) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // openDevice can give null; send checks for that before using the connection.
                    send(manager.openDevice(device), usbInterface, endpoint, bytes);
                    return;
                }
            }
        }
        // This is reached only when no interface of the device has a bulk OUT endpoint.
        Messages.fail("USB printer has no bulk OUT endpoint");
    }

    private static void send(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] bytes) {
        if (connection == null) {
            Messages.fail("Failed to open USB printer");
        }
        try {
            // Passing true forces any kernel driver holding the interface to let go of it.
            if (!connection.claimInterface(usbInterface, true)) {
                Messages.fail("Failed to claim USB interface");
            }
            // Sends the whole array in one bulk transfer with a 5000 ms timeout. A negative return
            // means failure; otherwise the return is the count sent.
            if (connection.bulkTransfer(endpoint, bytes, bytes.length, 5000) < 0) {
                Messages.fail("USB transfer failed");
            }
            // If an earlier step throws, release is skipped, but the finally block still closes
            // the connection.
            connection.releaseInterface(usbInterface);
        } finally {
            connection.close();
        }
    }

    /**
     * A device id match wins over vendor and product. A null deviceId never equals a boxed int, so
     * the search falls through to the second loop: vendorId 1208 with productId 514 finds that
     * printer even with no id given.
     */
    private static UsbDevice find(UsbManager manager, Integer deviceId, Integer vendorId, Integer productId) {
        Collection<UsbDevice> devices = manager.getDeviceList().values();
        for (UsbDevice device : devices) {
            if (Objects.equals(deviceId, device.getDeviceId())) {
                return device;
            }
        }
        for (UsbDevice device : devices) {
            if (Objects.equals(vendorId, device.getVendorId()) && Objects.equals(productId, device.getProductId())) {
                return device;
            }
        }
        // If neither the id nor the vendor and product pair matches, for example 9999 with 1 and
        // 2, fail throws "USB printer not found".
        return Messages.fail("USB printer not found");
    }
}
