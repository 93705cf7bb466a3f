// Stands in for Firebase datatransport's internal event store call (not served).
package persistence;

public interface StoreCall {
    Object call();
}
