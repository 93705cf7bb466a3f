// Stands in for Firebase datatransport's internal LogResponse.fromJson (not served): reads "nextRequestWaitMillis".
package com.google.android.datatransport.cct.internal;

import android.util.JsonReader;
import java.io.IOException;
import java.io.Reader;
import response.BatchResponse;

public final class n_2 {
    /** Parses {"nextRequestWaitMillis": 1000} (a number or a numeric string); the field is required. */
    public static BatchResponse a(Reader reader) throws IOException {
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
