// Stands in for Firebase datatransport's internal event store transaction (not served).
package persistence;

public interface StoreTransaction {
}
