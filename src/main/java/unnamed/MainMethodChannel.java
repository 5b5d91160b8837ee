/*
 * Handles the app's Flutter method channel calls on the main activity. Supported calls are QR
 * scanning, device and clock info, Bluetooth printer listing, opening external links and ticket
 * printing. Scan and printer-list requests can park their Result on the activity. A second call is
 * refused with BUSY while one is parked. Printing and printer listing run on named background
 * threads. The same class also serves as a key-event reply that unpacks a JSON "handled" flag.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import media.onegroup.onetime.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainMethodChannel implements BasicMessageChannel.Reply<Object>, MethodChannel.MethodCallHandler {
    /**
     * Its type depends on the role: a MainActivity for method calls, or an outer MainMethodChannel
     * whose own target is a key event handler for replies.
     */
    public final Object target;

    public MainMethodChannel(Object target) {
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity activity = (MainActivity) this.target;
        Object arguments = call.arguments;
        String method = call.method;
        // Stays -1 when the boot_count setting is missing or throws.
        int bootCount = -1;
        // An empty scheme fails both allowed-scheme checks, so an unparseable URL is answered
        // false.
        String scheme = "";
        // Dispatches on the string hash, then confirms with equals. A hash collision with a
        // different name breaks out to notImplemented.
        switch (method.hashCode()) {
            case -1152165749:
                if (!method.equals("scanQrCode")) {
                    break;
                } else {
                    if (activity.pendingScanResult != null) {
                        result.error("BUSY", "Escaneo QR en curso", null);
                        return;
                    }
                    // Stored before the scan starts so the scan's outcome can answer this call
                    // later. It is cleared on launch failure so later scans are not refused as
                    // BUSY.
                    activity.pendingScanResult = result;
                    try {
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setDesiredBarcodeFormats(CollectionsKt.listOf(new String[]{"QR_CODE", "CODE_39", "CODE_128", "DATA_MATRIX", "PDF_417"}));
                        integrator.addExtra("PROMPT_MESSAGE", "Escanea QR 1time (Ticket 58mm o Vinculaci\u00f3n)");
                        integrator.addExtra("BEEP_ENABLED", Boolean.TRUE);
                        integrator.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
                        integrator.initiateScan();
                        return;
                    } catch (Exception e) {
                        activity.pendingScanResult = null;
                        result.error("QR_ERROR", e.getMessage(), null);
                        return;
                    }
                }
            case 483103770:
                if (!method.equals("getDeviceInfo")) {
                    break;
                } else {
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    if (androidId == null) {
                        androidId = "unknown";
                    }
                    try {
                        bootCount = Settings.Global.getInt(activity.getContentResolver(), "boot_count", -1);
                    } catch (Exception ignored) {
                    }
                    // Without an Android ID every device shares the same "unknown" suffix.
                    String deviceId = "timepos_".concat(androidId);
                    String rawModel = Build.MANUFACTURER + " " + Build.MODEL;
                    // Trimming removes the stray space when the manufacturer or model string is
                    // empty.
                    String model = StringsKt.trim(rawModel).toString();
                    String brand = Build.BRAND;
                    Integer sdkInt = Integer.valueOf(Build.VERSION.SDK_INT);
                    String initialDeepLink = activity.initialDeepLink;
                    Long monotonicMs = Long.valueOf(SystemClock.elapsedRealtime());
                    result.success(MapsKt.mapOf(new Pair[]{new Pair("deviceId", deviceId), new Pair("model", model), new Pair("brand", brand), new Pair("sdkInt", sdkInt), new Pair("initialDeepLink", initialDeepLink), new Pair("monotonicMs", monotonicMs), new Pair("bootCount", Integer.valueOf(bootCount))}));
                    // Cleared after it is sent, so only the first call gets the launch deep link
                    // and later calls get null.
                    activity.initialDeepLink = null;
                    return;
                }
            case 781191449:
                if (!method.equals("getClockState")) {
                    break;
                } else {
                    try {
                        bootCount = Settings.Global.getInt(activity.getContentResolver(), "boot_count", -1);
                    } catch (Exception ignored) {
                    }
                    // elapsedRealtime restarts at boot. Pairing it with the boot count lets the
                    // caller tell whether two readings come from the same boot.
                    Long monotonicMs = Long.valueOf(SystemClock.elapsedRealtime());
                    result.success(MapsKt.mapOf(new Pair[]{new Pair("monotonicMs", monotonicMs), new Pair("bootCount", Integer.valueOf(bootCount))}));
                    return;
                }
            case 920490137:
                if (!method.equals("listBondedPrinters")) {
                    break;
                } else {
                    if (activity.pendingPrinterResult != null) {
                        result.error("BUSY", "Consulta de impresoras en curso", null);
                        return;
                    }
                    // Below API 31 (S) the Bluetooth permissions checked here are not runtime
                    // permissions, so listing starts at once on a worker thread.
                    if (PrinterHelper.hasBluetoothPermission(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        ThreadHelper.start("1time-printers", new MainActivityTask(0, activity, result));
                        return;
                    }
                    // The result is answered once the permission request completes
                    activity.pendingPrinterResult = result;
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 3301);
                    return;
                }
            case 1306583290:
                if (!method.equals("openExternalUrl")) {
                    break;
                } else {
                    String url;
                    // Accepts either a bare string or a map with a "url" key. Any other argument
                    // type ends as an empty string and is answered false.
                    if (arguments instanceof String) {
                        url = (String) arguments;
                    } else if (arguments instanceof Map) {
                        Object urlValue = ((Map) arguments).get("url");
                        url = urlValue instanceof String ? (String) urlValue : null;
                    } else {
                        url = null;
                    }
                    String trimmedUrl = url != null ? StringsKt.trim(url).toString() : null;
                    if (trimmedUrl == null) {
                        trimmedUrl = "";
                    }
                    Uri uri;
                    try {
                        uri = trimmedUrl.length() > 0 ? Uri.parse(trimmedUrl) : null;
                    } catch (Exception ignored) {
                        uri = null;
                    }
                    String rawScheme = uri != null ? uri.getScheme() : null;
                    String lowerScheme = rawScheme != null ? rawScheme.toLowerCase(Locale.ROOT) : null;
                    if (lowerScheme != null) {
                        scheme = lowerScheme;
                    }
                    // Only https and whatsapp links are launched. Other schemes, such as http or
                    // ftp, return false without starting anything.
                    if (uri != null && (scheme.equals("https") || scheme.equals("whatsapp"))) {
                        try {
                            // NEW_TASK lets the viewer start as its own task.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception ignored) {
                            // A launch failure, such as no app handling the link, is reported as
                            // false rather than as a channel error.
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    result.success(Boolean.FALSE);
                    return;
                }
            case 1598730874:
                if (!method.equals("getMonotonicClock")) {
                    break;
                } else {
                    result.success(Long.valueOf(SystemClock.elapsedRealtime()));
                    return;
                }
            case 1909672820:
                if (!method.equals("printTicketSpec")) {
                    break;
                } else {
                    // Non-map arguments become an empty map, so every field below takes its
                    // default and a ticket is still printed.
                    Map spec = arguments instanceof Map ? (Map) arguments : null;
                    if (spec == null) {
                        spec = MapsKt.emptyMap();
                    }
                    Object addressValue = spec.get("printerAddress");
                    String printerAddress = addressValue instanceof String ? (String) addressValue : null;
                    Object presetValue = spec.get("preset");
                    String preset = presetValue instanceof String ? (String) presetValue : null;
                    if (preset == null) {
                        preset = "time_ticket";
                    }
                    Object merchantValue = spec.get("merchantName");
                    String merchantName = merchantValue instanceof String ? (String) merchantValue : null;
                    if (merchantName == null) {
                        merchantName = "1time";
                    }
                    Object codeValue = spec.get("code");
                    String code = codeValue instanceof String ? (String) codeValue : null;
                    if (code == null) {
                        code = "000000000";
                    }
                    // plateOrSubject wins; displayNumber is the fallback, then a fixed title.
                    Object subjectValue = spec.get("plateOrSubject");
                    String subject = subjectValue instanceof String ? (String) subjectValue : null;
                    if (subject == null) {
                        Object displayNumberValue = spec.get("displayNumber");
                        subject = displayNumberValue instanceof String ? (String) displayNumberValue : null;
                        if (subject == null) {
                            subject = "TICKET DE TIEMPO";
                        }
                    }
                    Object subtitleValue = spec.get("subtitle");
                    String subtitle = subtitleValue instanceof String ? (String) subtitleValue : null;
                    if (subtitle == null) {
                        subtitle = "";
                    }
                    // Same precedence: entryTimeLabel, then primaryValue, then a fixed label.
                    Object entryTimeValue = spec.get("entryTimeLabel");
                    String primaryLabel = entryTimeValue instanceof String ? (String) entryTimeValue : null;
                    if (primaryLabel == null) {
                        Object primaryValue = spec.get("primaryValue");
                        primaryLabel = primaryValue instanceof String ? (String) primaryValue : null;
                        if (primaryLabel == null) {
                            primaryLabel = "CONTROL DE TIEMPO";
                        }
                    }
                    Object nextDueValue = spec.get("nextDueLabel");
                    String nextDueLabel = nextDueValue instanceof String ? (String) nextDueValue : null;
                    if (nextDueLabel == null) {
                        nextDueLabel = "";
                    }
                    Object footerValue = spec.get("footerHint");
                    String footerHint = footerValue instanceof String ? (String) footerValue : null;
                    if (footerHint == null) {
                        footerHint = "CRONOMETRO EN VIVO";
                    }
                    Object timestampValue = spec.get("timestampLabel");
                    String timestampLabel = timestampValue instanceof String ? (String) timestampValue : null;
                    if (timestampLabel == null) {
                        timestampLabel = "";
                    }
                    Object qrValue = spec.get("qrContent");
                    String qrContent = qrValue instanceof String ? (String) qrValue : null;
                    // Without an explicit qrContent, the QR encodes a base link followed by the
                    // ticket code.
                    String qrTarget = qrContent == null ? "https://m.ticket-service.example/".concat(code) : qrContent;
                    int presetHash = preset.hashCode();
                    TicketSpec ticketSpec;
                    // Any preset other than the time ticket ones prints an order ticket
                    if (presetHash == -576500026 ? !preset.equals("time_receipt") : presetHash == 811310137 ? !preset.equals("timeTicket") : presetHash != 873645246 || !preset.equals("time_ticket")) {
                        Locale locale = Locale.US;
                        String merchant = PrinterHelper.sanitize(merchantName.toUpperCase(locale));
                        String header = merchant.length() == 0 ? "1NOW POS" : merchant;
                        String subjectText = PrinterHelper.sanitize(subject.toUpperCase(locale));
                        // Keeps only A–Z and 0–9 of the sanitized uppercase subject. For example,
                        // if it is "MESA 12", the order number is "MESA12", and the title is
                        // "#MESA12". With nothing left, "001" is used; otherwise at most 8
                        // characters are kept.
                        String orderChars = Pattern.compile("[^A-Z0-9]").matcher(subjectText).replaceAll("");
                        String orderNumber = StringsKt.take(orderChars.length() == 0 ? "001" : orderChars, 8);
                        String formattedCode = TicketCodeFormatter.format(code);
                        String title = "#".concat(orderNumber);
                        String codeLine = "ORDEN #" + orderNumber + " - " + formattedCode;
                        String subtitleText = PrinterHelper.sanitize(subtitle.toUpperCase(locale));
                        String trimmedQr = StringsKt.trim(qrTarget).toString();
                        // A blank QR target falls back to a fixed link, so the ticket always has
                        // QR content.
                        String qrUrl = trimmedQr.length() == 0 ? "https://n.ticket-service.example/000000000" : trimmedQr;
                        String primaryText = PrinterHelper.sanitize(primaryLabel.toUpperCase(locale));
                        String primary = primaryText.length() == 0 ? "TICKET PAGADO" : primaryText;
                        // The timestamp is sanitized but not uppercased, and it is cut to 8
                        // characters, for example "14:05:33".
                        String timestamp = StringsKt.take(PrinterHelper.sanitize(timestampLabel), 8);
                        String nextDue = PrinterHelper.sanitize(nextDueLabel.toUpperCase(locale));
                        ticketSpec = new TicketSpec(TicketLayout.ORDER_NOW, header, title, codeLine, subtitleText, qrUrl, primary, timestamp, nextDue, "1now", "ESCANEA TU ESTATUS");
                    } else {
                        Locale locale = Locale.US;
                        String merchant = PrinterHelper.sanitize(merchantName.toUpperCase(locale));
                        String header = merchant.length() == 0 ? "1TIME POS" : merchant;
                        String subjectText = PrinterHelper.sanitize(subject.toUpperCase(locale));
                        // The title is capped at 16 characters. An empty sanitized subject is
                        // replaced by the default title.
                        String title = StringsKt.take(subjectText.length() == 0 ? "TICKET DE TIEMPO" : subjectText, 16);
                        String codeLine = "TICKET: ".concat(TicketCodeFormatter.format(code));
                        String subtitleText = PrinterHelper.sanitize(subtitle.toUpperCase(locale));
                        String trimmedQr = StringsKt.trim(qrTarget).toString();
                        String qrUrl = trimmedQr.length() == 0 ? "https://m.ticket-service.example/000000000" : trimmedQr;
                        String primaryText = PrinterHelper.sanitize(primaryLabel.toUpperCase(locale));
                        String primary = primaryText.length() == 0 ? "CONTROL DE TIEMPO" : primaryText;
                        String timestamp = StringsKt.take(PrinterHelper.sanitize(timestampLabel), 8);
                        String nextDue = PrinterHelper.sanitize(nextDueLabel.toUpperCase(locale));
                        String footerText = PrinterHelper.sanitize(footerHint.toUpperCase(locale));
                        // Each label that sanitizes to empty is replaced by its default, so the
                        // printed ticket has no blank header, primary line or footer.
                        String footer = footerText.length() == 0 ? "CRONOMETRO EN VIVO" : footerText;
                        ticketSpec = new TicketSpec(TicketLayout.TIME_TICKET, header, title, codeLine, subtitleText, qrUrl, primary, timestamp, nextDue, "1time", footer);
                    }
                    // Printing runs off the UI thread. The Result travels with the task, so it is
                    // answered from there.
                    ThreadHelper.start("1time-print", new PrintTask(activity, printerAddress, ticketSpec, result));
                    return;
                }
        }
        // Reached by every unmatched method name, including hash collisions that fail the equals
        // check.
        result.notImplemented();
    }

    @Override
    public final void reply(Object reply) {
        MainMethodChannel outer = (MainMethodChannel) this.target;
        boolean handled = false;
        if (reply != null) {
            try {
                // A null reply, or JSON without a boolean "handled", leaves handled false. The
                // framework response is still sent.
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) outer.target).onFrameworkResponse(handled);
    }
}
