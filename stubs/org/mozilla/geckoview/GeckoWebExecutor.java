// Stands in for GeckoView's GeckoWebExecutor (GeckoView is not served here): a plain GET off the
// main thread; the response's body is left to the caller to read.
package org.mozilla.geckoview;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeckoWebExecutor {
    /**
     * The runtime is ignored in this stub, unlike GeckoView, whose executor fetches through that
     * runtime.
     */
    public GeckoWebExecutor(GeckoRuntime runtime) {}

    public GeckoResult<WebResponse> fetch(WebRequest request) {
        GeckoResult<WebResponse> result = new GeckoResult<>();
        GeckoSession.LOADER.execute(() -> {
            try {
                // Only the URI and referrer are used here, while GeckoView also sends the
                // request's method, headers and body.
                HttpURLConnection c = (HttpURLConnection) new URL(request.uri).openConnection();
                c.setRequestProperty("User-Agent", GeckoSession.getDefaultUserAgent());
                if (request.referrer != null) c.setRequestProperty("Referer", request.referrer);
                int status = c.getResponseCode();
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
                }
                result.complete(new WebResponse(c.getURL().toString(), status, headers,
                    status >= 400 ? c.getErrorStream() : c.getInputStream(), false));
            } catch (UnknownHostException e) {
                result.completeExceptionally(new WebRequestError(WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_URI));
            } catch (ConnectException e) {
                result.completeExceptionally(new WebRequestError(WebRequestError.ERROR_CONNECTION_REFUSED, WebRequestError.ERROR_CATEGORY_NETWORK));
            } catch (IOException | IllegalArgumentException e) {
                result.completeExceptionally(new WebRequestError(WebRequestError.ERROR_NET_INTERRUPT, WebRequestError.ERROR_CATEGORY_NETWORK));
            }
        });
        return result;
    }
}
