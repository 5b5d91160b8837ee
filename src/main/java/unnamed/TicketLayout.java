/*
 * The two ticket kinds that a TicketSpec names in its layout field.
 */
package unnamed;

public enum TicketLayout {
    ORDER_NOW,
    TIME_TICKET
}
