/*
 * Sends a raw byte payload to a Bluetooth device, found by its address, over an RFCOMM socket
 * using the serial port profile UUID. A new connection is opened for each call and closed
 * afterwards.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

public abstract class BluetoothPrinter {
    /**
     * Well-known serial port profile service UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static void sendBytes(String address, final byte[] bytes) throws IOException {
        var adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, Messages.fail is called and no socket is created.
        if (adapter != null) {
            var socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);

            try {
                // Discovery is cancelled first because an ongoing discovery slows down the
                // connection.
                adapter.cancelDiscovery();
                socket.connect();
                var output = socket.getOutputStream();

                try {
                    output.write(bytes);
                    output.flush();
                } catch (Throwable error) {
                    Closer.closeAfter(output, error);
                    throw error;
                }

                output.close();
            } finally {
                // Errors while closing the socket are swallowed, so an exception from connect or
                // write is the one that propagates.
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }

        } else {
            Messages.fail("Bluetooth unavailable");
        }
    }
}
