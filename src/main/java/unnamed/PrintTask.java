package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

import media.onegroup.onetime.MainActivity;

public final class PrintTask implements BackgroundTask {
    public final MainActivity activity;
    public final String printerAddress;
    public final TicketSpec ticketSpec;
    public final MethodChannel.Result pendingResult;

    public PrintTask(MainActivity activity, String printerAddress, TicketSpec ticketSpec, MethodChannel.Result pendingResult) {
        this.activity = activity;
        this.printerAddress = printerAddress;
        this.ticketSpec = ticketSpec;
        this.pendingResult = pendingResult;
    }

    /**
     * Runs on the print thread. Success and any Throwable are both posted to the UI thread, so the
     * channel result is answered there on either path.
     */
    @Override
    public final java.lang.Object run() {
        Activity activity = this.activity;
        String printerAddress = this.printerAddress;
        TicketSpec ticketSpec = this.ticketSpec;
        MethodChannel.Result pendingResult = this.pendingResult;
        int i = MainActivity.classInit;
        try {
            java.lang.Object printResult = PrinterHelper.printTicket(activity, printerAddress, ticketSpec);
            activity.runOnUiThread(new UiRunnable(3, printResult, pendingResult));
        } catch (java.lang.Throwable th) {
            activity.runOnUiThread(new UiRunnable(4, pendingResult, th));
        }
        // Unit is returned on both paths because failures are reported through the result, not
        // thrown.
        return Unit.INSTANCE;
    }
}
