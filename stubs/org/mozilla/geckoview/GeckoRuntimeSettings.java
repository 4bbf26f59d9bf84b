// Stands in for GeckoView's GeckoRuntimeSettings (GeckoView is not served here): a plain holder of
// what the app sets.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_SYSTEM = -1;
    public static final int COLOR_SCHEME_LIGHT = 0;
    public static final int COLOR_SCHEME_DARK = 1;

    String configFilePath;
    boolean extensionsProcessEnabled;
    boolean extensionsWebAPIEnabled;
    boolean aboutConfigEnabled;
    boolean webManifest;
    boolean javaScriptEnabled = true;
    boolean doubleTapZoomingEnabled;
    boolean inputAutoZoomEnabled = true;
    boolean consoleOutput;
    private int preferredColorScheme = COLOR_SCHEME_SYSTEM;
    private final ContentBlocking.Settings contentBlocking = new ContentBlocking.Settings();

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        /**
         * Only stored: GeckoRuntime here never reads the file, while GeckoView loads its prefs at
         * start.
         */
        public Builder configFilePath(String path) { settings.configFilePath = path; return this; }
        public Builder extensionsProcessEnabled(boolean on) { settings.extensionsProcessEnabled = on; return this; }
        public Builder extensionsWebAPIEnabled(boolean on) { settings.extensionsWebAPIEnabled = on; return this; }
        public Builder aboutConfigEnabled(boolean on) { settings.aboutConfigEnabled = on; return this; }
        public Builder webManifest(boolean on) { settings.webManifest = on; return this; }
        public Builder javaScriptEnabled(boolean on) { settings.javaScriptEnabled = on; return this; }
        public Builder doubleTapZoomingEnabled(boolean on) { settings.doubleTapZoomingEnabled = on; return this; }
        public Builder inputAutoZoomEnabled(boolean on) { settings.inputAutoZoomEnabled = on; return this; }
        public Builder consoleOutput(boolean on) { settings.consoleOutput = on; return this; }
        public GeckoRuntimeSettings build() { return settings; }
    }

    public String getConfigFilePath() { return configFilePath; }

    public ContentBlocking.Settings getContentBlocking() { return contentBlocking; }

    public int getPreferredColorScheme() { return preferredColorScheme; }

    /**
     * Only recorded: GeckoView applies it to how pages are styled, and no page is drawn here.
     */
    public GeckoRuntimeSettings setPreferredColorScheme(int scheme) {
        preferredColorScheme = scheme;
        return this;
    }
}
