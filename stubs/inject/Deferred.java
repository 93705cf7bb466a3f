// Stands in for Firebase components' Deferred (internal, not served).
package inject;

public interface Deferred {
    interface Handler {
        void onComplete(Provider provider);
    }
}
