// Stands in for Firebase datatransport's internal Logging helper (not served); logs through android.util.Log.
package logging;

import android.util.Log;

public final class Logging {
    public static void d(String tag, String format, Object arg) {
        Log.d(tag, String.format(format, arg));
    }

    public static void d(String tag) {
        Log.d(tag, "step");
    }
}
