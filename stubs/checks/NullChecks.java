// Stands in for the Kotlin Intrinsics null checks used by the Firebase components internals (not served).
package checks;

public final class NullChecks {
    public static void requireParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void requireValue(Object value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }
}
