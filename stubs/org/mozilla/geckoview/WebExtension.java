// Stands in for GeckoView's WebExtension (GeckoView is not served here): an installed extension's
// id and manifest data, its toolbar actions and the delegates the app registers on it. The
// extension's scripts do not run; messages and tabs reach the app only when something calls the
// delegates it registered.
package org.mozilla.geckoview;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WebExtension {
    public final String id;
    public final String location;
    public final boolean isBuiltIn;
    public final MetaData metaData;
    final Action browserAction;
    final Action pageAction;
    /** Shared by every copy of one extension, as its delegates belong to the extension. */
    final Delegates delegates;
    /** The manifest's permissions and host permissions, as asked for at install. */
    List<String> requestedPermissions = Collections.emptyList();

    static class Delegates {
        ActionDelegate action;
        TabDelegate tab;
        final Map<String, MessageDelegate> messages = new HashMap<>();
    }

    WebExtension(String id, String location, boolean isBuiltIn, MetaData metaData,
                 Action browserAction, Action pageAction, Delegates delegates) {
        this.id = id;
        this.location = location;
        this.isBuiltIn = isBuiltIn;
        this.metaData = metaData;
        this.browserAction = browserAction;
        this.pageAction = pageAction;
        this.delegates = delegates;
        if (browserAction != null) browserAction.extension = this;
        if (pageAction != null) pageAction.extension = this;
    }

    /** A copy with other enabled and private-browsing flags, as enable/disable hand back. */
    WebExtension with(boolean enabled, boolean allowedInPrivateBrowsing) {
        MetaData m = metaData;
        WebExtension copy = new WebExtension(id, location, isBuiltIn,
            new MetaData(m.name, m.version, m.description, enabled, m.optionsPageUrl, m.icon, allowedInPrivateBrowsing),
            browserAction, pageAction, delegates);
        copy.requestedPermissions = requestedPermissions;
        return copy;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) { delegates.messages.put(nativeApp, delegate); }

    public MessageDelegate getMessageDelegate(String nativeApp) { return delegates.messages.get(nativeApp); }

    /** As the engine does, a new action delegate is told of the extension's default actions. */
    public void setActionDelegate(ActionDelegate delegate) {
        delegates.action = delegate;
        if (delegate == null) return;
        GeckoResult.postToMain(() -> {
            if (delegates.action != delegate) return;
            if (browserAction != null) delegate.onBrowserAction(this, null, browserAction);
            if (pageAction != null) delegate.onPageAction(this, null, pageAction);
        });
    }

    public ActionDelegate getActionDelegate() { return delegates.action; }

    public void setTabDelegate(TabDelegate delegate) { delegates.tab = delegate; }

    public TabDelegate getTabDelegate() { return delegates.tab; }

    /**
     * Carries fewer fields than GeckoView's MetaData. The requested permissions and origins, which
     * GeckoView exposes here, sit in the package-private requestedPermissions field of the
     * extension instead.
     */
    public static class MetaData {
        public final String name;
        public final String version;
        public final String description;
        public final boolean enabled;
        public final String optionsPageUrl;
        public final Image icon;
        public final boolean allowedInPrivateBrowsing;

        MetaData(String name, String version, String description, boolean enabled, String optionsPageUrl,
                 Image icon, boolean allowedInPrivateBrowsing) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.enabled = enabled;
            this.optionsPageUrl = optionsPageUrl;
            this.icon = icon;
            this.allowedInPrivateBrowsing = allowedInPrivateBrowsing;
        }
    }

    /** A toolbar button; clicking one with a popup asks the action delegate for a session to show it in. */
    public static class Action {
        public final String title;
        public final Image icon;
        public final Boolean enabled;
        public final String badgeText;
        public final Integer badgeBackgroundColor;
        public final Integer badgeTextColor;
        final String popupUri;
        WebExtension extension;

        public Action(String title, Image icon, Boolean enabled, String badgeText,
                      Integer badgeBackgroundColor, Integer badgeTextColor, String popupUri) {
            this.title = title;
            this.icon = icon;
            this.enabled = enabled;
            this.badgeText = badgeText;
            this.badgeBackgroundColor = badgeBackgroundColor;
            this.badgeTextColor = badgeTextColor;
            this.popupUri = popupUri;
        }

        public Action withDefault(Action d) {
            Action merged = new Action(
                title != null ? title : d.title,
                icon != null ? icon : d.icon,
                enabled != null ? enabled : d.enabled,
                badgeText != null ? badgeText : d.badgeText,
                badgeBackgroundColor != null ? badgeBackgroundColor : d.badgeBackgroundColor,
                badgeTextColor != null ? badgeTextColor : d.badgeTextColor,
                popupUri != null ? popupUri : d.popupUri);
            merged.extension = extension != null ? extension : d.extension;
            return merged;
        }

        public void click() {
            WebExtension ext = extension;
            ActionDelegate delegate = ext == null ? null : ext.delegates.action;
            // Without a popup the click goes to the extension's script, which does not run here.
            if (delegate == null || popupUri == null) return;
            GeckoResult<GeckoSession> popup = delegate.onTogglePopup(ext, this);
            if (popup != null) popup.accept(session -> { if (session != null) session.loadUri(popupUri); });
        }
    }

    /**
     * Lacks GeckoView's onConnect callback for port connections, so only one-off messages are
     * modelled.
     */
    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) { return null; }
    }

    public static class MessageSender {
        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;

        public MessageSender(WebExtension webExtension, GeckoSession session, String url) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
        }
    }

    public interface ActionDelegate {
        default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {}
        default void onPageAction(WebExtension extension, GeckoSession session, Action action) {}
        default GeckoResult<GeckoSession> onOpenPopup(WebExtension extension, Action action) { return null; }
        default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) { return null; }
    }

    public interface TabDelegate {
        default GeckoResult<GeckoSession> onNewTab(WebExtension source, CreateTabDetails createDetails) { return null; }
        default void onOpenOptionsPage(WebExtension source) {}
    }

    public static class CreateTabDetails {
        public final String url;
        public final Boolean active;

        public CreateTabDetails(String url, Boolean active) {
            this.url = url;
            this.active = active;
        }
    }

    public static class PermissionPromptResponse {
        public final Boolean isPermissionsGranted;
        public final Boolean isPrivateModeGranted;

        public PermissionPromptResponse(Boolean isPermissionsGranted, Boolean isPrivateModeGranted) {
            this.isPermissionsGranted = isPermissionsGranted;
            this.isPrivateModeGranted = isPrivateModeGranted;
        }
    }

    public static class InstallException extends Exception {
        public static class ErrorCodes {
            public static final int ERROR_NETWORK_FAILURE = -1;
            public static final int ERROR_CORRUPT_FILE = -3;
            public static final int ERROR_FILE_ACCESS = -4;
            public static final int ERROR_INCORRECT_ID = -7;
            public static final int ERROR_USER_CANCELED = -100;
        }

        public final int code;

        public InstallException(int code) {
            super("Installation failed, error " + code);
            this.code = code;
        }
    }

    /** A session's own message delegates for extensions. */
    public static class SessionController {
        private final Map<WebExtension.Delegates, Map<String, MessageDelegate>> delegates = new WeakHashMap<>();

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            Map<String, MessageDelegate> byApp = delegates.get(extension.delegates);
            if (byApp == null) delegates.put(extension.delegates, byApp = new HashMap<>());
            byApp.put(nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            Map<String, MessageDelegate> byApp = delegates.get(extension.delegates);
            return byApp == null ? null : byApp.get(nativeApp);
        }
    }
}
