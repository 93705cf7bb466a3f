// Stands in for Firebase datatransport's internal Logging helper (not served); logs through android.util.Log.
package androidx.lifecycle;

import android.util.Log;

public final class i_2 {
    public static void c(String tag, String format, Object arg) {
        Log.d(tag, String.format(format, arg));
    }

    public static void g(String tag) {
        Log.d(tag, "step");
    }
}
