/*
 * Holds one ticket's text and QR content for PrinterHelper.ticketBytes, which prints header
 * through nextDue from top to bottom with the QR after subtitle, then draws brand and footer into
 * one label image.
 */
package unnamed;

/**
 * The lines of a printed ticket, already sanitized for the printer.
 */
public final class TicketSpec {
    public final TicketLayout layout;
    public final String header;
    public final String title;
    public final String codeLine;
    public final String subtitle;
    /**
     * The text encoded into the QR; the ticket has no image when encodeQr returns null for it.
     */
    public final String qrUrl;
    public final String primary;
    public final String timestamp;
    public final String nextDue;
    public final String brand;
    public final String footer;

    public TicketSpec(TicketLayout layout, String header, String title, String codeLine, String subtitle, String qrUrl, String primary, String timestamp, String nextDue, String brand, String footer) {
        this.layout = layout;
        this.header = header;
        this.title = title;
        this.codeLine = codeLine;
        this.subtitle = subtitle;
        this.qrUrl = qrUrl;
        this.primary = primary;
        this.timestamp = timestamp;
        this.nextDue = nextDue;
        this.brand = brand;
        this.footer = footer;
    }
}
