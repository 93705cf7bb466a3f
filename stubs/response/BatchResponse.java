// Stands in for Firebase datatransport's LogResponse (internal, not served).
package response;

import android.util.JsonReader;
import java.io.IOException;
import java.io.Reader;

public final class BatchResponse {
    public final long nextRequestDelay;

    public BatchResponse(long nextRequestDelay) {
        this.nextRequestDelay = nextRequestDelay;
    }

    /** Parses {"nextRequestWaitMillis": 1000} (a number or a numeric string); the field is required. */
    public static BatchResponse fromJson(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        try {
            json.beginObject();
            while (json.hasNext()) {
                if (json.nextName().equals("nextRequestWaitMillis")) {
                    return new BatchResponse(json.nextLong());
                }
                json.skipValue();
            }
            throw new IOException("Response is missing nextRequestWaitMillis field.");
        } finally {
            json.close();
        }
    }
}
