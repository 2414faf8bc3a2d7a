/*
 * Handles calls from the two method channels. Kind 0 lists Bluetooth (bonded) and USB printers,
 * requests the permissions for each, and prints raw bytes. Any other kind installs a downloaded
 * APK, reports device owner and install capability, and opens the unknown-sources settings.
 * Listing and permission calls answer directly. Print calls convert the list of numbers to bytes
 * and send them on a new thread, posting the result back to the UI thread. The Bluetooth
 * permission request leaves its result on the activity, and onRequestPermissionsResult answers it.
 * Unknown method names get notImplemented.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;

import casa.centres.beautypos.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PrinterMethodHandler implements CallHandler {
    /**
     * 0 selects the printer methods; any other value selects the install methods.
     */
    public final int kind;
    public final MainActivity activity;

    public PrinterMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(final ChannelCall call, final MethodResult result) {
        switch (this.kind) {
            case 0:
                switch ((String) call.method) {
                    case "listBluetoothPrinters":
                        boolean hasPermission = true;
                        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). On
                        // older versions it is treated as granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                                    != PackageManager.PERMISSION_GRANTED) {
                                hasPermission = false;
                            }
                        }

                        if (!hasPermission) {
                            // A missing permission gives an empty list rather than an error, so
                            // the caller cannot tell it apart from having no paired devices.
                            result.success(Collections.emptyList());
                            return;
                        } else {
                            var adapter = BluetoothAdapter.getDefaultAdapter();

                            // Without an adapter, or with a null bonded set, the answer is an
                            // empty list.
                            Object value = Collections.emptyList();
                            if (adapter != null) {
                                var bonded = adapter.getBondedDevices();
                                if (bonded != null) {
                                    // Only bonded devices are listed; no discovery of unpaired
                                    // devices is done.
                                    ArrayList devices = new ArrayList<>(bonded.size());
                                    value = devices;
                                    Iterator deviceIterator = bonded.iterator();

                                    BluetoothDevice device;
                                    String name;
                                    while (deviceIterator.hasNext()) {
                                        device = (BluetoothDevice) deviceIterator.next();
                                        name = device.getName();
                                        // A device without a name falls back to its address, so
                                        // both map fields then hold the same string.
                                        if (name == null) {
                                            name = device.getAddress();
                                        }

                                        ValuePair[] pairs = new ValuePair[] {
                                                new ValuePair("name", name),
                                                new ValuePair("address", device.getAddress())
                                        };
                                        // Each entry is a map with the keys "name" and "address".
                                        devices.add(Maps.of(pairs));
                                    }
                                }
                            }

                            result.success(value);
                            return;
                        }

                    case "requestBluetoothPermission":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                                    != PackageManager.PERMISSION_GRANTED) {
                                // The result stays unanswered here. onRequestPermissionsResult
                                // completes it later, and it matches only request code 42. A
                                // permission that is already granted, or a version before S,
                                // answers true at once.
                                activity.pendingPermissionResult = result;
                                activity.requestPermissions(
                                        new String[] {"android.permission.BLUETOOTH_CONNECT"},
                                        42);
                                return;
                            }
                        }

                        result.success(true);
                        return;

                    case "listUsbPrinters":
                        Object systemService = activity.getSystemService("usb");
                        UsbManager manager = (UsbManager) systemService;
                        Iterable devices = manager.getDeviceList().values();
                        Collection destination = new ArrayList();
                        Iterator iterator = devices.iterator();

                        // The outer loop runs a single pass: it ends through the return once every
                        // attached device has been checked.
                        while (true) {
                            while (iterator.hasNext()) {
                                UsbDevice device = (UsbDevice) iterator.next();
                                int count = device.getInterfaceCount();
                                int j = 0;

                                UsbInterface usbInterface;
                                ValuePair value;
                                // Look for the first interface with a bulk OUT endpoint.
                                while (true) {
                                    // When no interface has a bulk OUT endpoint, value stays null
                                    // and the device is left out of the list.
                                    if (j >= count) {
                                        value = null;
                                        break;
                                    }

                                    usbInterface = device.getInterface(j);
                                    int endpointCount = usbInterface.getEndpointCount();

                                    // The value is reset for each interface so a miss on one
                                    // interface does not carry over to the next.
                                    value = null;
                                    for (int k = 0; k < endpointCount; ++k) {
                                        UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                                                && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                            // Holds the interface and its endpoint. Only the
                                            // interface's name is read below.
                                            value = new ValuePair(usbInterface, endpoint);
                                            break;
                                        }
                                    }

                                    if (value != null) {
                                        break;
                                    }

                                    ++j;
                                }

                                Map map = null;
                                if (value != null) {
                                    // The name prefers the product name, then the device name. A
                                    // missing manufacturer or interface name becomes an empty
                                    // string. hasPermission is the current state, not a request.
                                    ValuePair[] pairs = new ValuePair[] {
                                            new ValuePair("deviceId", device.getDeviceId()),
                                            new ValuePair("vendorId", device.getVendorId()),
                                            new ValuePair("productId", device.getProductId()),
                                            new ValuePair(
                                                    "name",
                                                    device.getProductName()
                                                            != null
                                                            ? device.getProductName()
                                                            : device.getDeviceName()),
                                            new ValuePair(
                                                    "manufacturer",
                                                    device.getManufacturerName() != null
                                                            ? device.getManufacturerName()
                                                            : ""),
                                            new ValuePair("hasPermission", manager.hasPermission(device)),
                                            new ValuePair(
                                                    "interface",
                                                    ((UsbInterface) value.first).getName() != null
                                                            ? ((UsbInterface) value.first).getName()
                                                            : "")
                                    };

                                    map = Maps.of(pairs);
                                }

                                if (map != null) {
                                    destination.add(map);
                                }
                            }

                            result.success(destination);
                            return;
                        }

                    case "requestUsbPermission":
                        try {
                            // A missing argument is passed on as null. An argument that is not an
                            // Integer throws ClassCastException, which the catch below reports as
                            // usb_failed.
                            Integer deviceId = (Integer) call.argument("deviceId");
                            Integer vendorId = (Integer) call.argument("vendorId");
                            Integer productId = (Integer) call.argument("productId");
                            // Answers with whatever UsbPrinter.requestPermission returns.
                            result.success(
                                    UsbPrinter.requestPermission(activity, deviceId, vendorId, productId));
                        } catch (Exception ex) {
                            result.error("usb_failed", ex.getMessage(), null);
                        }
                        return;

                    case "printBluetooth":
                    {
                        String address = (String) call.argument("address");
                        List byteList = (List) call.argument("bytes");
                        // A null or blank address and a null byte list both get the same
                        // invalid_arguments error.
                        if (address != null && !address.isBlank()) {
                            if (byteList == null) {
                                result.error(
                                        "invalid_arguments",
                                        "Bluetooth address or bytes missing",
                                        null);
                                return;
                            }

                            (new Thread(() -> {
                                try {
                                    int size = byteList.size();
                                    byte[] byteArray = new byte[size];
                                    for (int index = 0; index < size; index++) {
                                        // Each number is narrowed to its low 8 bits, so 255
                                        // becomes -1 and 256 becomes 0. An element that is not a
                                        // Number throws and is reported as bluetooth_failed.
                                        byteArray[index] = (byte) ((Number) byteList.get(index)).intValue();
                                    }
                                    BluetoothPrinter.sendBytes(address, byteArray);
                                    // Both outcomes are posted to the UI thread, where Flutter
                                    // expects method results to be answered. DispatchTask kind 4
                                    // sends success(null).
                                    activity.runOnUiThread(new DispatchTask(4, result));
                                } catch (Exception ex) {
                                    activity.runOnUiThread(() -> result.error("bluetooth_failed", ex.getMessage(), null));
                                }
                            })).start();
                            return;
                        }

                        result.error(
                                "invalid_arguments", "Bluetooth address or bytes missing", null);
                        return;
                    }

                    case "printUsb":
                    {
                        // Only the byte list is checked. The device, vendor and product ids may be
                        // null and are passed to UsbPrintTask as they are.
                        List bytes = (List) call.argument("bytes");
                        if (bytes == null) {
                            result.error("invalid_arguments", "USB bytes missing", null);
                            return;
                        }

                        Integer deviceId = (Integer) call.argument("deviceId");
                        Integer vendorId = (Integer) call.argument("vendorId");
                        Integer productId = (Integer) call.argument("productId");
                        (new Thread(new UsbPrintTask(activity, deviceId, vendorId, productId, bytes, result)))
                                .start();
                        return;
                    }
                }

                // Reached by any method name not matched above.
                result.notImplemented();
                return;

            default:
                Intent intent;

                switch ((String) call.method) {
                    case "installApk":
                        String path = (String) call.argument("path");
                        if (path != null && !path.isBlank()) {
                            try {
                                // Success is sent once installApk returns without throwing. On the
                                // device owner path that means the session was committed, not that
                                // the install finished. On the other path it means the system
                                // installer was started.
                                activity.installApk(new File(path));
                                result.success(null);
                            } catch (Exception ex) {
                                result.error("install_failed", ex.getMessage(), null);
                            }
                            return;
                        }

                        result.error("missing_path", "APK path is missing", null);
                        return;

                    case "isDeviceOwner":
                        result.success(activity.isDeviceOwner());
                        return;

                    case "canInstallApk":
                        // True for the device owner, before Android 8 (O), which has no per-app
                        // install permission, or when this app may request package installs.
                        result.success(
                                activity.isDeviceOwner()
                                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                        || activity.getPackageManager().canRequestPackageInstalls());
                        return;

                    case "openInstallSettings":
                        // The per-app unknown-sources screen exists only from Android 8 (O). On
                        // older versions nothing opens, but success is still returned.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent =
                                    (new Intent(
                                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:" + activity.getPackageName())))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }

                        result.success(null);
                        return;
                }

                // Reached by any method name not matched above.
                result.notImplemented();
        }
    }
}
