package unnamed;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the barcode scanner's intent: the extras and formats set here are handed to
 * IntentIntegrator, which starts the scanner for a result.
 */
public final class ScanIntentBuilder {
    public final HashMap extras = new HashMap();
    public Collection<String> formats;
    private final Activity activity;

    public ScanIntentBuilder(Activity activity) {
        this.activity = activity;
    }

    public final void launch() {
        IntentIntegrator integrator = new IntentIntegrator(this.activity);
        for (Object entry : this.extras.entrySet()) {
            Map.Entry extra = (Map.Entry) entry;
            integrator.addExtra((String) extra.getKey(), extra.getValue());
        }
        integrator.setDesiredBarcodeFormats(this.formats);
        integrator.initiateScan();
    }
}
