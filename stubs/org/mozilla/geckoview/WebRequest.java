// Stands in for GeckoView's WebRequest (GeckoView is not served here): a GET of an address, with
// the page it was requested from.
package org.mozilla.geckoview;

public class WebRequest {
    public final String uri;
    public final String referrer;

    private WebRequest(String uri, String referrer) {
        this.uri = uri;
        this.referrer = referrer;
    }

    public static class Builder {
        private final String uri;
        private String referrer;

        public Builder(String uri) { this.uri = uri; }

        public Builder referrer(String referrer) { this.referrer = referrer; return this; }

        public WebRequest build() { return new WebRequest(uri, referrer); }
    }
}
