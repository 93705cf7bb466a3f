// Stands in for a Firebase datatransport internal event dispatcher (not served).
package events;

public class EventDispatcher {
    public interface Callback {
    }
}
