// Stands in for Firebase components' Provider (internal, not served).
package inject;

public interface Provider {
    Object get();
}
