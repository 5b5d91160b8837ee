/*
 * Runs on a worker thread that MainActivity starts once the Bluetooth permission is granted, and
 * lists the bonded devices as maps holding a name and an address. Success and failure both go back
 * through runOnUiThread, so the channel result is always answered on the UI thread.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.onegroup.onetime.MainActivity;

/**
 * Background work for MainActivity's channel. Kind 0 lists the bonded printers and answers the
 * result on the UI thread.
 */
public final class MainActivityTask implements BackgroundTask {
    public final int kind;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public MainActivityTask(int kind, MainActivity activity, MethodChannel.Result result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object run() {
        try {
            List<Map<String, String>> printers = new ArrayList<>();
            for (BluetoothDevice device : PrinterHelper.bondedDevices(this.activity)) {
                Map<String, String> printer = new HashMap<>();
                String name = device.getName();
                // A device whose name cannot be read gives null, and an empty string is sent
                // instead so every map has both keys.
                printer.put("name", name != null ? name : "");
                printer.put("address", device.getAddress());
                printers.add(printer);
            }
            this.activity.runOnUiThread(new UiRunnable(3, printers, this.result));
        } catch (Throwable th) {
            this.activity.runOnUiThread(new UiRunnable(4, this.result, th));
        }
        // ThreadHelper does not read this return value.
        return kotlin.Unit.INSTANCE;
    }
}
