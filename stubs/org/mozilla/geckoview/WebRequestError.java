// Stands in for GeckoView's WebRequestError (GeckoView is not served here): why a load failed.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 0x1;
    public static final int ERROR_CATEGORY_SECURITY = 0x2;
    public static final int ERROR_CATEGORY_NETWORK = 0x3;
    public static final int ERROR_CATEGORY_URI = 0x5;
    public static final int ERROR_CATEGORY_PROXY = 0x6;
    public static final int ERROR_CATEGORY_SAFEBROWSING = 0x7;

    public static final int ERROR_UNKNOWN = 0x11;
    public static final int ERROR_SECURITY_SSL = 0x22;
    public static final int ERROR_SECURITY_BAD_CERT = 0x32;
    public static final int ERROR_NET_INTERRUPT = 0x23;
    public static final int ERROR_NET_TIMEOUT = 0x33;
    public static final int ERROR_CONNECTION_REFUSED = 0x43;
    public static final int ERROR_REDIRECT_LOOP = 0x63;
    public static final int ERROR_OFFLINE = 0x73;
    public static final int ERROR_NET_RESET = 0x93;
    public static final int ERROR_HTTPS_ONLY = 0xA3;
    public static final int ERROR_BAD_HSTS_CERT = 0xB3;
    public static final int ERROR_UNKNOWN_HOST = 0x35;
    public static final int ERROR_MALFORMED_URI = 0x55;
    public static final int ERROR_UNKNOWN_PROTOCOL = 0x65;
    public static final int ERROR_FILE_NOT_FOUND = 0x75;
    public static final int ERROR_FILE_ACCESS_DENIED = 0x85;
    public static final int ERROR_PROXY_CONNECTION_REFUSED = 0x46;
    public static final int ERROR_UNKNOWN_PROXY_HOST = 0x56;
    public static final int ERROR_SAFEBROWSING_MALWARE_URI = 0x27;
    public static final int ERROR_SAFEBROWSING_UNWANTED_URI = 0x37;
    public static final int ERROR_SAFEBROWSING_HARMFUL_URI = 0x47;
    public static final int ERROR_SAFEBROWSING_PHISHING_URI = 0x57;

    public final int code;
    public final int category;

    /**
     * Errors in this stub carry only a code and a category, unlike GeckoView, whose
     * WebRequestError also has a certificate field and a constructor that takes the server's
     * X509Certificate.
     */
    public WebRequestError(int code, int category) {
        super(String.format("Request failed, error=0x%x, category=0x%x", code, category));
        this.code = code;
        this.category = category;
    }
}
