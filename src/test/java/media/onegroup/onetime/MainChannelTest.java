/*
 * Robolectric tests that start MainActivity with its Flutter engine and drive the channel as the
 * Dart side would, through ChannelReply. They cover device info with the launch deep link, the
 * clocks, the scanner round trip, the Bluetooth permission with printer listing, and which
 * external links are opened. Each test builds a new activity, and Robolectric shadows supply
 * settings values, bonded devices and records of the activities started.
 */
package media.onegroup.onetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainChannelTest {
    /**
     * Both permissions are named in the simulated dialog answer and granted to the app;
     * MainActivity treats the request as granted only if every result is granted.
     */
    private static final String[] BLUETOOTH = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the deep link has been
        // read and the engine configured before any channel call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The README's start: MainActivity launched in its host and one channel call answered. */
    @Test
    public void startsAndAnswersDeviceInfoWithTheDeepLinkOnce() {
        // deviceId is expected to be "timepos_" followed by this android_id.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "abc123");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("onetime://ticket/42")));
        // The value is read without await, so getDeviceInfo must answer within the send call
        // itself.
        Map<?, ?> info = (Map<?, ?>) ChannelReply.call(activity, "getDeviceInfo", null).value;
        System.out.println("getDeviceInfo -> " + info);
        assertEquals("timepos_abc123", info.get("deviceId"));
        assertEquals("onetime://ticket/42", info.get("initialDeepLink"));
        assertEquals(35, info.get("sdkInt"));
        // A second call returns no link, so the deep link is handed to Dart only once.
        assertNull(((Map<?, ?>) ChannelReply.call(activity, "getDeviceInfo", null).value).get("initialDeepLink"));
    }

    @Test
    public void clocksAnswerTheMonotonicClockAndBootCount() {
        // bootCount comes from this global setting; for monotonicMs only the type is checked,
        // because its value varies.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 7);
        MainActivity activity = start(new Intent());
        Map<?, ?> state = (Map<?, ?>) ChannelReply.call(activity, "getClockState", null).value;
        assertEquals(7, state.get("bootCount"));
        assertTrue(state.get("monotonicMs") instanceof Long);
        assertTrue(ChannelReply.call(activity, "getMonotonicClock", null).value instanceof Long);
        // An unknown method answers notImplemented, not an error.
        assertTrue(ChannelReply.call(activity, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void scanQrCodeOpensTheScannerAndAnswersTheScannedText() {
        MainActivity activity = start(new Intent());
        ChannelReply reply = ChannelReply.call(activity, "scanQrCode", null);
        // The call opens the ZXing scanner with startActivityForResult, and the intent carries the
        // accepted formats and the orientation lock.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE,CODE_39,CODE_128,DATA_MATRIX,PDF_417", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertTrue(scan.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", false));
        // While the first scan is waiting, a second call is refused with BUSY.
        assertEquals("BUSY", ChannelReply.call(activity, "scanQrCode", null).errorCode);

        // Delivering the scanner's result reaches onActivityResult, which answers the first reply
        // with the scanned text and clears the pending field.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T-1"));
        assertEquals("T-1", reply.value);
        assertNull(activity.pendingScanResult);
    }

    /** The permission dialog's answer, handed back to the activity as the framework does. */
    private static void answerPermissions(MainActivity activity, int answer) {
        // The permission request appears as an activity started for result; answering it with
        // permission names and grant codes reaches onRequestPermissionsResult.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", BLUETOOTH)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer}));
    }

    @Test
    public void listBondedPrintersAsksForBluetoothThenListsThePrinters() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(printer));
        MainActivity activity = start(new Intent());

        ChannelReply denied = ChannelReply.call(activity, "listBondedPrinters", null);
        // The request uses code 3301, the only code onRequestPermissionsResult acts on.
        assertEquals(3301, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("BUSY", ChannelReply.call(activity, "listBondedPrinters", null).errorCode);
        // Both results are denied, so the first reply gets PERMISSION_DENIED and the pending field
        // is cleared for the next call.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", denied.errorCode);
        assertNull(activity.pendingPrinterResult);

        ChannelReply granted = ChannelReply.call(activity, "listBondedPrinters", null);
        // The permissions are granted to the app as well, so it holds them and the dialog answer
        // also reports them granted.
        shadowOf(app).grantPermissions(BLUETOOTH);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // The list is built on a worker thread and answered through the UI thread, so await runs
        // the main looper until the answer arrives.
        List<?> printers = (List<?>) granted.await().value;
        assertEquals(1, printers.size());
        assertEquals("PT-210", ((Map<?, ?>) printers.get(0)).get("name"));
        assertEquals("00:11:22:33:44:55", ((Map<?, ?>) printers.get(0)).get("address"));
    }

    @Test
    public void openExternalUrlOpensOnlyHttpsAndWhatsappLinks() {
        MainActivity activity = start(new Intent());
        // Surrounding spaces are trimmed and an upper-case scheme is accepted; the call answers
        // true after starting an ACTION_VIEW intent.
        assertEquals(Boolean.TRUE, ChannelReply.call(activity, "openExternalUrl", " HTTPS://pay.example/x ").value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("HTTPS://pay.example/x", opened.getDataString());
        // The URL may also be passed as a map under the key "url".
        assertEquals(Boolean.TRUE, ChannelReply.call(activity, "openExternalUrl", Collections.singletonMap("url", "whatsapp://send?phone=1")).value);
        assertEquals("whatsapp://send?phone=1", shadowOf(activity).getNextStartedActivity().getDataString());
        // Other schemes, and text without a scheme, answer false and start nothing, which the
        // final null check confirms.
        assertEquals(Boolean.FALSE, ChannelReply.call(activity, "openExternalUrl", "ftp://files.example/a").value);
        assertEquals(Boolean.FALSE, ChannelReply.call(activity, "openExternalUrl", "no scheme").value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
