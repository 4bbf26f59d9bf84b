// Stands in for GeckoView's GeckoRuntime (GeckoView is not served here): holds the settings,
// the extension controller and the notification delegate the app sets.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController;
    private WebNotificationDelegate webNotificationDelegate;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
        this.webExtensionController = new WebExtensionController(this);
    }

    /**
     * Only keeps its arguments and starts nothing, where GeckoView's create also starts the Gecko
     * engine.
     */
    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public GeckoRuntimeSettings getSettings() { return settings; }

    public WebExtensionController getWebExtensionController() { return webExtensionController; }

    public WebNotificationDelegate getWebNotificationDelegate() { return webNotificationDelegate; }

    public void setWebNotificationDelegate(WebNotificationDelegate delegate) { webNotificationDelegate = delegate; }
}
