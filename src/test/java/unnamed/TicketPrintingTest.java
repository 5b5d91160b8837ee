/*
 * Robolectric tests of ticket printing over Bluetooth and of the QR label renderer. Before each
 * test a bonded printer is set up whose RFCOMM socket writes into printed, and MainActivity is
 * started; print() sends a spec through printTicketSpec and returns all bytes written, decoded as
 * ISO-8859-1 so each byte becomes one character. The other tests render a QR symbol or a label
 * into a one-bit raster and read pixels back with bit(), one bit per pixel, most significant
 * first, with rows rowStride bytes apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import media.onegroup.onetime.ChannelReply;
import media.onegroup.onetime.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class TicketPrintingTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private MainActivity activity;

    @Before
    public void bondPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the printer can be found among bonded devices and
        // connected.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(printer));
        // The device shadow hands out one socket: what is written to it is kept here.
        shadowOf(printer.createRfcommSocketToServiceRecord(PrinterHelper.sppUuid)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    private String print(Map<String, Object> spec) throws Exception {
        // The bonded printer's address is added to every spec, so the map passed in must be
        // mutable.
        spec.put("printerAddress", PRINTER);
        ChannelReply reply = ChannelReply.call(activity, "printTicketSpec", spec).await();
        // The call must answer TRUE before the output is read.
        assertEquals(Boolean.TRUE, reply.value);
        return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printsATimeTicketWithItsSanitizedLines() throws Exception {
        Map<String, Object> spec = new HashMap<>();
        spec.put("merchantName", "Café Ñandú");
        spec.put("code", "123456789");
        spec.put("plateOrSubject", "abc-123");
        spec.put("timestampLabel", "14:05:33 h");
        // Accents and tildes are expected to be folded into plain capitals, so the merchant name
        // prints as CAFE NANDU; 123456789 is split into 123-456-789, the h after the time is
        // dropped, and with no preset the time-control heading is printed.
        String ticket = print(spec);
        assertTrue(ticket.contains("CAFE NANDU\n"));
        assertTrue(ticket.contains("ABC-123\n"));
        assertTrue(ticket.contains("TICKET: 123-456-789\n"));
        assertTrue(ticket.contains("CONTROL DE TIEMPO\n"));
        assertTrue(ticket.contains("14:05:33\n"));
    }

    @Test
    public void printsAnOrderTicketForOtherPresets() throws Exception {
        Map<String, Object> spec = new HashMap<>();
        spec.put("preset", "order");
        spec.put("merchantName", "");
        spec.put("code", "987654321");
        spec.put("displayNumber", "ab-12 cd");
        spec.put("primaryValue", "Pagado \u2713");
        // With the order preset, an empty merchant name falls back to a default heading, ab-12 cd
        // loses its spaces and dashes to become AB12CD, and the check mark is dropped from the
        // paid label.
        String ticket = print(spec);
        assertTrue(ticket.contains("1NOW POS\n"));
        assertTrue(ticket.contains("#AB12CD\n"));
        assertTrue(ticket.contains("ORDEN #AB12CD - 987-654-321\n"));
        assertTrue(ticket.contains("PAGADO\n"));
    }

    @Test
    public void anUnknownPrinterAnswersAnError() throws Exception {
        // An address that is not bonded answers NATIVE_ERROR and nothing is written to the socket.
        ChannelReply reply = ChannelReply.call(activity, "printTicketSpec", Collections.singletonMap("printerAddress", "66:55:44:33:22:11")).await();
        assertEquals("NATIVE_ERROR", reply.errorCode);
        assertEquals(0, printed.size());
    }

    @Test
    public void theQrRasterDecodesBackToItsText() throws Exception {
        String url = "https://m.ticket-service.example/123456789";
        QrMatrix qr = QrLabelRenderer.encodeQr(url, 384);
        // At least 29 modules means a QR symbol of version 3 or larger.
        assertTrue(qr.modules >= 29);
        int[] pixels = new int[qr.width * qr.height];
        for (int i = 0; i < pixels.length; i++) {
            // Each set bit becomes an opaque black pixel and each clear bit a white one, so zxing
            // can read the raster as an image.
            pixels[i] = bit(qr.data, qr.rowStride, i % qr.width, i / qr.width) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.width, qr.height, pixels)));
        // Decoding back to the exact text confirms the bit order and the row stride.
        assertEquals(url, new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void renderLabelCutsTheBadgeTextAndDrawsTheWarning() {
        byte[] label = QrLabelRenderer.renderLabel("1time", "cronometro en vivo");
        // The badge is filled, and its five-letter title is cut out of it from x 24.
        assertTrue(bit(label, 48, 20, 20));
        assertTrue(bit(label, 26, 13));
        assertFalse(bit(label, 28, 13));
        // The 18-glyph warning is centred between x 98 and 374: it starts at x 129 with "C".
        assertFalse(bit(label, 129, 13));
        assertTrue(bit(label, 131, 13));
        // x 95 lies left of the warning's area, which starts at x 98, and is expected to be blank.
        assertFalse(bit(label, 95, 20));
    }

    private static boolean bit(byte[] data, int rowStride, int x, int y) {
        // x >> 3 picks the byte within the row and 7 - (x & 7) the bit, most significant first;
        // for x 131 that is byte 16, bit 4.
        return ((data[y * rowStride + (x >> 3)] >> (7 - (x & 7))) & 1) == 1;
    }

    private static boolean bit(byte[] label, int x, int y) {
        // Label rasters have 48 bytes per row, which is 384 pixels.
        return bit(label, 48, x, y);
    }
}
