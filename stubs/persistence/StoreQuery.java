// Stands in for Firebase datatransport's internal event store query (not served).
package persistence;

public interface StoreQuery {
    Object query();
}
