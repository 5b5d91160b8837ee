/*
 * Finds a bonded printer by its address, builds the whole ticket into one byte array and writes it
 * over an RFCOMM socket. ticketBytes lays out text lines, an optional QR raster from
 * QrLabelRenderer and a brand label raster of fixed size; line and raster each write their command
 * bytes before their data. Text should be sanitized first, because line encodes it as US-ASCII.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Set;
import java.util.UUID;

/**
 * Prints tickets on a bonded 58 mm Bluetooth printer (384 dots a line) as ESC/POS over the
 * serial-port profile.
 */
public final class PrinterHelper {
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int PRINT_WIDTH = 384;

    private PrinterHelper() {
    }

    public static boolean hasBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Text the printer can print: accents are folded ("Ñ" gives "N") and anything outside
     * printable ASCII is dropped.
     */
    public static String sanitize(String text) {
        // NFD splits an accented letter into its base letter and combining marks, and removing the
        // marks keeps the base, so "Café" becomes "Cafe".
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Characters that have no ASCII base, such as emoji, are removed rather than printed;
        // surrounding spaces are trimmed.
        return folded.replaceAll("[^\\x20-\\x7E]", "").trim();
    }

    static Set<BluetoothDevice> bondedDevices(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // With no Bluetooth manager or adapter there is nothing to list, and callers receive this
        // as an exception.
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth no disponible");
        }
        return adapter.getBondedDevices();
    }

    /**
     * Sends the ticket to the bonded printer at address and answers true once it is written.
     */
    public static Object printTicket(Activity activity, String address, TicketSpec spec) throws Exception {
        if (address == null || address.trim().length() == 0) {
            throw new IllegalArgumentException("Impresora no seleccionada");
        }
        BluetoothDevice printer = null;
        for (BluetoothDevice device : bondedDevices(activity)) {
            // Compared case-insensitively with the trimmed address, so " aa:bb:cc:dd:ee:ff "
            // matches a device reporting AA:BB:CC:DD:EE:FF.
            if (device.getAddress().equalsIgnoreCase(address.trim())) {
                printer = device;
            }
        }
        if (printer == null) {
            throw new IllegalArgumentException("Impresora no vinculada: " + address);
        }
        // The bytes are built before connecting, so a failure while building leaves no socket
        // open.
        byte[] ticket = ticketBytes(spec);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(sppUuid);
        try {
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(ticket);
            out.flush();
        } finally {
            // The socket is also closed on failure; a connect or write error still reaches the
            // caller.
            socket.close();
        }
        return Boolean.TRUE;
    }

    static byte[] ticketBytes(TicketSpec spec) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1});
        line(out, spec.header, true, false);
        line(out, spec.title, true, true);
        line(out, spec.codeLine, false, false);
        line(out, spec.subtitle, false, false);
        // encodeQr may return null, and then the ticket has no QR image.
        QrMatrix qr = QrLabelRenderer.encodeQr(spec.qrUrl, PRINT_WIDTH);
        if (qr != null) {
            raster(out, qr.data, qr.rowStride, qr.height);
        }
        line(out, spec.primary, true, false);
        line(out, spec.timestamp, false, false);
        line(out, spec.nextDue, false, false);
        // The label is 384 / 8 = 48 bytes a row by 52 rows, so renderLabel must return at least 48
        // × 52 = 2496 bytes.
        raster(out, QrLabelRenderer.renderLabel(spec.brand, spec.footer), PRINT_WIDTH / 8, 52);
        out.write(new byte[]{0x1B, 0x64, 4});
        return out.toByteArray();
    }

    // Empty lines are skipped. Bold is ESC E, double size GS !.
    private static void line(ByteArrayOutputStream out, String text, boolean bold, boolean large) throws Exception {
        // Fields must not be null; an empty field prints nothing, not even a blank line.
        if (text.length() == 0) {
            return;
        }
        out.write(new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0), 0x1D, 0x21, (byte) (large ? 0x11 : 0)});
        // US-ASCII encoding replaces unmappable characters with '?', which is why text is
        // sanitized beforehand.
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.write('\n');
    }

    // GS v 0: a raster image of rowStride bytes by height rows.
    private static void raster(ByteArrayOutputStream out, byte[] data, int rowStride, int height) throws Exception {
        // Width and height are each sent as two bytes, low byte first: rowStride 48 gives 48, 0,
        // and 300 rows give 44, 1, since 300 = 256 + 44.
        out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowStride, (byte) (rowStride >> 8), (byte) height, (byte) (height >> 8)});
        // Writes exactly rowStride × height bytes from the start of data; a shorter array throws
        // IndexOutOfBoundsException.
        out.write(data, 0, rowStride * height);
    }
}
