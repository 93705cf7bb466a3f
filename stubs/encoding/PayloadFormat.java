// Stands in for Firebase datatransport's Encoding (internal, not served).
package encoding;

public final class PayloadFormat {
    public final String name;

    public PayloadFormat(String name) {
        this.name = name;
    }
}
