package unnamed;

import java.util.Locale;

public final class TicketCodeFormatter {
    private TicketCodeFormatter() {
    }

    /**
     * Shapes a ticket code for reading: letters and digits only, upper case, in groups of three
     * joined by dashes. The default code "000000000" prints as "000-000-000"; a code with nothing
     * printable prints as that default.
     */
    public static String format(String code) {
        String clean = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (clean.length() == 0) {
            clean = "000000000";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i += 3) {
            if (i > 0) {
                out.append('-');
            }
            out.append(clean, i, Math.min(i + 3, clean.length()));
        }
        return out.toString();
    }
}
