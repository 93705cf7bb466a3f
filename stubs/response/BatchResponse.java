// Stands in for Firebase datatransport's LogResponse (internal, not served).
package response;

public final class BatchResponse {
    public final long nextRequestDelay;

    public BatchResponse(long nextRequestDelay) {
        this.nextRequestDelay = nextRequestDelay;
    }
}
