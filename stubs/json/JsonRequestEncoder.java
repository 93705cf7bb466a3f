// Stands in for Firebase datatransport's JSON request encoder (internal, not served); writes the body as JSON with Moshi.
package json;

import com.google.firebase.encoders.EncodingException;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import java.io.IOException;
import java.io.Writer;

public final class JsonRequestEncoder {
    private final JsonAdapter<Object> adapter = new Moshi.Builder().build().adapter(Object.class);

    /** Writes body as JSON and flushes writer; the caller closes the stream under it. */
    public void encode(Object body, Writer writer) throws EncodingException {
        try {
            writer.write(adapter.toJson(body));
            writer.flush();
        } catch (IOException | RuntimeException e) {
            throw new EncodingException("Couldn't encode request", e);
        }
    }
}
