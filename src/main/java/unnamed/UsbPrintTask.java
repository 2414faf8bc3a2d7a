/*
 * Runnable that converts a list of numbers to a byte array and prints it with UsbPrinter.print on
 * the thread running it. It then posts success(null) to the UI thread through DispatchTask kind 4,
 * or a usb_failed error through CallbackTask kind 2.
 */
package unnamed;

import casa.centres.beautypos.MainActivity;

import java.util.List;

public final class UsbPrintTask implements Runnable {
    public final MainActivity activity;
    public final Integer deviceId;
    public final Integer vendorId;
    public final Integer productId;
    public final List bytes;
    public final MethodResult result;

    public UsbPrintTask(
            MainActivity activity,
            Integer deviceId,
            Integer vendorId,
            Integer productId,
            List bytes,
            MethodResult result) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.vendorId = vendorId;
        this.productId = productId;
        this.bytes = bytes;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            int size = bytes.size();
            byte[] byteArray = new byte[size];
            for (int index = 0; index < size; index++) {
                // Each number is narrowed to its low 8 bits, for example 200 becomes -56. An
                // element that is not a Number throws ClassCastException.
                byteArray[index] = (byte) ((Number) bytes.get(index)).intValue();
            }
            UsbPrinter.print(activity, deviceId, vendorId, productId, byteArray);
            activity.runOnUiThread(new DispatchTask(4, result));
        } catch (Exception ex) {
            // Any exception, whether from conversion or from printing, becomes a usb_failed error
            // carrying the exception message.
            activity.runOnUiThread(new CallbackTask(2, result, ex));
        }
    }
}
