// Stands in for Firebase datatransport's TransportContext (internal, not served).
package runtime;

public class TransportContext {
}
