/*
 * Hosts the Flutter UI and answers its native method channel, and keeps the Dart results of the
 * two calls that must wait for the user or another activity: a barcode scan and the Bluetooth
 * permission needed to list printers. onCreate stores the launch deep link before the engine
 * starts, and configureFlutterEngine hands channel calls to MainMethodChannel with this activity.
 * onActivityResult and onRequestPermissionsResult later take the waiting result, clear its field
 * and answer it, so each waiting call is answered at most once.
 */
package media.onegroup.onetime;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import media.onegroup.oneupdate.OneUpdatePlugin;

import unnamed.LifecycleState;
import unnamed.MainActivityTask;
import unnamed.MainMethodChannel;
import unnamed.ThreadHelper;

/**
 * The app's start: the Flutter host activity with the app's native channel and the update plugin.
 */
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "media.onegroup.onetime/channel";

    /**
     * Filled while a scan is running; the test expects a second scanQrCode in that time to be
     * refused with BUSY.
     */
    public MethodChannel.Result pendingScanResult;
    public MethodChannel.Result pendingPrinterResult;
    public String initialDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which configures the Flutter engine, so the link is in place
        // before Dart can ask for it; a null intent or an intent without data leaves it null.
        Uri link = getIntent() != null ? getIntent().getData() : null;
        initialDeepLink = link != null ? link.toString() : null;
        // Only the first activity created for this application registers the process lifecycle
        // tracking; later calls return early.
        LifecycleState.attach(getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // As a Flutter app's plugin registrant does.
        flutterEngine.getPlugins().add(new OneUpdatePlugin());
        // Calls on CHANNEL go to MainMethodChannel, which gets this activity so it can reach the
        // pending result fields and initialDeepLink.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(new MainMethodChannel(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that do not come from the scanner, so those
        // fall through to super.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && pendingScanResult != null) {
            // Nothing scanned (the scanner cancelled) answers null.
            MethodChannel.Result result = pendingScanResult;
            // The field is cleared before answering, so the result is answered only once and a new
            // scan can start.
            pendingScanResult = null;
            result.success(scan.getContents());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes, and answers with no call waiting, are handed only to super.
        if (requestCode != 3301 || pendingPrinterResult == null) {
            return;
        }
        MethodChannel.Result result = pendingPrinterResult;
        pendingPrinterResult = null;
        // An empty grant array counts as denied; otherwise every permission must be granted, so
        // {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            granted &= grant == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // Listing runs off the UI thread, and MainActivityTask answers the result back on the
            // UI thread.
            ThreadHelper.start("1time-printers", new MainActivityTask(0, this, result));
        } else {
            result.error("PERMISSION_DENIED", "Permiso de Bluetooth denegado", null);
        }
    }
}
