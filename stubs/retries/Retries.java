// Stands in for Firebase datatransport's internal Retries helper (not served).
package retries;

public final class Retries {
    public interface Function {
        Object apply(Object obj);
    }
}
