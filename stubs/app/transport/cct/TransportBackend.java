// Stands in for Firebase datatransport's CctTransportBackend (internal, not served): the send settings and HTTP request/response values.
package app.transport.cct;

import java.net.URL;
import json.JsonRequestEncoder;

public final class TransportBackend {
    public final JsonRequestEncoder encoder;
    public final int readTimeout;

    public TransportBackend(JsonRequestEncoder encoder, int readTimeout) {
        this.encoder = encoder;
        this.readTimeout = readTimeout;
    }

    public static final class HttpRequest {
        public final URL url;
        public final String apiKey;
        public final Object body;

        public HttpRequest(URL url, String apiKey, Object body) {
            this.url = url;
            this.apiKey = apiKey;
            this.body = body;
        }
    }

    public static final class HttpResponse {
        public final int code;
        public final URL redirect;
        public final long nextRequestDelay;

        public HttpResponse(int code, URL redirect, long nextRequestDelay) {
            this.code = code;
            this.redirect = redirect;
            this.nextRequestDelay = nextRequestDelay;
        }
    }
}
