/*
 * Writes an error message to the Android log under the tag "1time".
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        Log.e("1time", message);
    }
}
