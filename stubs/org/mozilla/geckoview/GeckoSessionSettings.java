// Stands in for GeckoView's GeckoSessionSettings (GeckoView is not served here): a plain holder of
// what the app sets; the user agent mode picks the user agent the stand-in's loads send.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    boolean usePrivateMode;
    boolean useTrackingProtection;
    boolean suspendMediaWhenInactive;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int viewportMode = VIEWPORT_MODE_MOBILE;

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean on) { settings.usePrivateMode = on; return this; }
        public Builder useTrackingProtection(boolean on) { settings.useTrackingProtection = on; return this; }
        public Builder userAgentMode(int mode) { settings.userAgentMode = mode; return this; }
        public Builder viewportMode(int mode) { settings.viewportMode = mode; return this; }
        public Builder suspendMediaWhenInactive(boolean on) { settings.suspendMediaWhenInactive = on; return this; }
        public GeckoSessionSettings build() { return settings; }
    }

    public int getUserAgentMode() { return userAgentMode; }
    public void setUserAgentMode(int mode) { userAgentMode = mode; }

    public int getViewportMode() { return viewportMode; }
    public void setViewportMode(int mode) { viewportMode = mode; }
}
