package unnamed;

import android.util.Log;

// Stand-in for the Flutter embedding's error log.
public final class ErrorLog {
    public static void log(String message) {
        Log.e("ErrorLog", message);
    }
}
