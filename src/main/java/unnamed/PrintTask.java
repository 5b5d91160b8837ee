/*
 * Background job that prints a ticket spec to a printer address. It hands the outcome to the UI
 * thread with the pending Flutter Result, because channel results are answered there.
 */
package unnamed;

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

    @Override
    public final Object run() {
        try {
            Object printResult = PrinterHelper.printTicket(this.activity, this.printerAddress, this.ticketSpec);
            // The success path wraps the print result with the Result for delivery on the UI
            // thread.
            this.activity.runOnUiThread(new UiRunnable(3, printResult, this.pendingResult));
        } catch (Throwable th) {
            this.activity.runOnUiThread(new UiRunnable(4, this.pendingResult, th));
        }
        return Unit.INSTANCE;
    }
}
