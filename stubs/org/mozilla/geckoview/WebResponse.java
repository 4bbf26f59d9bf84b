// Stands in for GeckoView's WebResponse (GeckoView is not served here): a response the engine
// hands to the app, with its headers and body.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;
    public final boolean skipConfirmation;

    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body, boolean skipConfirmation) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.skipConfirmation = skipConfirmation;
    }
}
