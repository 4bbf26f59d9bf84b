// Stands in for GeckoView's WebExtensionController (GeckoView is not served here): install reads
// an .xpi (http(s), file or content address) and takes the extension's id, name, version, options
// page, icon and actions from its manifest.json; the controller keeps the list of installed
// extensions and their enabled and private-browsing flags. Extension scripts do not run.
package org.mozilla.geckoview;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebExtensionController {
    public static class EnableSource {
        public static final int USER = 1;
        public static final int APP = 2;
    }

    public interface PromptDelegate {
        default GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
            WebExtension extension, String[] permissions, String[] origins) { return null; }

        default GeckoResult<AllowOrDeny> onUpdatePrompt(WebExtension currentlyInstalled, WebExtension updatedExtension,
                                                        String[] newPermissions, String[] newOrigins) { return null; }

        default GeckoResult<AllowOrDeny> onOptionalPrompt(WebExtension extension, String[] permissions, String[] origins) { return null; }
    }

    /** Reads one file of an extension by its path inside it, or gives null. */
    private interface Files {
        byte[] read(String path) throws IOException;
    }

    private final GeckoRuntime runtime;
    /** Installed extensions by id; touched on the main thread only. */
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();
    private PromptDelegate promptDelegate;
    private GeckoSession activeTab;

    WebExtensionController(GeckoRuntime runtime) { this.runtime = runtime; }

    public PromptDelegate getPromptDelegate() { return promptDelegate; }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }

    public void setTabActive(GeckoSession session, boolean active) {
        if (active) activeTab = session;
        else if (activeTab == session) activeTab = null;
    }

    /**
     * Lists only what this controller installed since it was created, as the map lives in memory.
     * GeckoView also lists extensions installed in earlier runs.
     */
    public GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installed.values()));
    }

    /** A built-in extension from the app's assets (resource://android/assets/...), installed once. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        // An id that is already installed is handed back as it is, even when the assets hold
        // another version. GeckoView reinstalls a built-in whose version differs.
        WebExtension existing = installed.get(id);
        if (existing != null) return GeckoResult.fromValue(existing);
        String prefix = "resource://android/assets/";
        String folder = uri.startsWith(prefix) ? uri.substring(prefix.length()) : null;
        try {
            if (folder == null) throw new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_FILE_ACCESS);
            WebExtension ext = fromManifest(uri, id, true, path -> {
                try (InputStream in = runtime.context.getAssets().open(folder + path)) {
                    return readAll(in);
                } catch (IOException e) {
                    return null;
                }
            });
            installed.put(ext.id, ext);
            return GeckoResult.fromValue(ext);
        } catch (WebExtension.InstallException e) {
            return GeckoResult.fromException(e);
        }
    }

    public GeckoResult<WebExtension> install(String uri) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        GeckoSession.LOADER.execute(() -> {
            try {
                Map<String, byte[]> files = unzip(download(uri));
                WebExtension ext = fromManifest(uri, null, false, files::get);
                GeckoResult.postToMain(() -> askAndInstall(ext, result));
            } catch (WebExtension.InstallException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private void askAndInstall(WebExtension ext, GeckoResult<WebExtension> result) {
        List<String> permissions = new ArrayList<>();
        List<String> origins = new ArrayList<>();
        for (String p : ext.requestedPermissions) (p.contains("://") || p.equals("<all_urls>") ? origins : permissions).add(p);
        GeckoResult<WebExtension.PermissionPromptResponse> answer = promptDelegate == null
            ? GeckoResult.fromValue(new WebExtension.PermissionPromptResponse(true, false))
            : promptDelegate.onInstallPromptRequest(ext, permissions.toArray(new String[0]), origins.toArray(new String[0]));
        WebExtension.InstallException cancelled =
            new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_USER_CANCELED);
        if (answer == null) {
            result.completeExceptionally(cancelled);
            return;
        }
        answer.accept(response -> {
            if (response == null || !Boolean.TRUE.equals(response.isPermissionsGranted)) {
                result.completeExceptionally(cancelled);
                return;
            }
            WebExtension done = ext.with(true, Boolean.TRUE.equals(response.isPrivateModeGranted));
            installed.put(done.id, done);
            result.complete(done);
        }, result::completeExceptionally);
    }

    public GeckoResult<WebExtension> enable(WebExtension extension, int source) {
        // The source is ignored here. GeckoView records whether the user or the app disabled an
        // extension and keeps that in its disabled flags.
        return update(extension, true, extension.metaData.allowedInPrivateBrowsing);
    }

    public GeckoResult<WebExtension> disable(WebExtension extension, int source) {
        // As in enable, the source is dropped, so nothing marks who disabled the extension.
        return update(extension, false, extension.metaData.allowedInPrivateBrowsing);
    }

    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension, boolean allowed) {
        return update(extension, extension.metaData.enabled, allowed);
    }

    private GeckoResult<WebExtension> update(WebExtension extension, boolean enabled, boolean allowedInPrivateBrowsing) {
        WebExtension current = installed.get(extension.id);
        if (current == null) return GeckoResult.fromException(new IllegalStateException(extension.id + " is not installed"));
        WebExtension updated = current.with(enabled, allowedInPrivateBrowsing);
        installed.put(updated.id, updated);
        return GeckoResult.fromValue(updated);
    }

    public GeckoResult<Void> uninstall(WebExtension extension) {
        if (installed.remove(extension.id) == null) {
            return GeckoResult.fromException(new IllegalStateException(extension.id + " is not installed"));
        }
        return GeckoResult.fromValue(null);
    }

    // ── Reading extensions ──────────────────────────────────────────────────

    private byte[] download(String uri) throws WebExtension.InstallException {
        String scheme = String.valueOf(Uri.parse(uri).getScheme()).toLowerCase(Locale.ROOT);
        try {
            switch (scheme) {
                case "http":
                case "https": {
                    HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
                    c.setRequestProperty("User-Agent", GeckoSession.getDefaultUserAgent());
                    if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
                    try (InputStream in = c.getInputStream()) {
                        return readAll(in);
                    }
                }
                case "file":
                    try (InputStream in = new FileInputStream(Uri.parse(uri).getPath())) {
                        return readAll(in);
                    }
                case "content":
                    try (InputStream in = runtime.context.getContentResolver().openInputStream(Uri.parse(uri))) {
                        if (in == null) throw new IOException("Nothing at " + uri);
                        return readAll(in);
                    }
                default:
                    throw new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_FILE_ACCESS);
            }
        } catch (IOException | SecurityException e) {
            throw new WebExtension.InstallException(scheme.startsWith("http")
                ? WebExtension.InstallException.ErrorCodes.ERROR_NETWORK_FAILURE
                : WebExtension.InstallException.ErrorCodes.ERROR_FILE_ACCESS);
        }
    }

    private static Map<String, byte[]> unzip(byte[] xpi) throws WebExtension.InstallException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(xpi))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) files.put(e.getName(), readAll(zip));
            }
        } catch (IOException e) {
            throw new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_CORRUPT_FILE);
        }
        return files;
    }

    /** An extension from its manifest.json; [id] is the built-in's given id, else the manifest's gecko id. */
    private static WebExtension fromManifest(String location, String id, boolean builtIn, Files files)
        throws WebExtension.InstallException {
        try {
            byte[] bytes = files.read("manifest.json");
            if (bytes == null) throw new JSONException("no manifest.json");
            JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (id == null) {
                JSONObject settings = manifest.optJSONObject("browser_specific_settings");
                if (settings == null) settings = manifest.optJSONObject("applications");
                JSONObject gecko = settings == null ? null : settings.optJSONObject("gecko");
                id = gecko == null ? null : gecko.optString("id", null);
                if (id == null || id.isEmpty()) {
                    throw new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_INCORRECT_ID);
                }
            }
            JSONObject messages = localeMessages(manifest, files);
            String name = localized(manifest.optString("name", id), messages);
            String base = "moz-extension://" + id + "/";
            JSONObject optionsUi = manifest.optJSONObject("options_ui");
            String options = optionsUi != null ? optionsUi.optString("page", null) : manifest.optString("options_page", null);
            Image icon = image(manifest.opt("icons"), files);
            JSONObject browser = manifest.optJSONObject("browser_action");
            if (browser == null) browser = manifest.optJSONObject("action");
            WebExtension ext = new WebExtension(id, location, builtIn,
                new WebExtension.MetaData(name, manifest.optString("version", null),
                    localized(manifest.optString("description", null), messages), true,
                    options == null ? null : base + options, icon, false),
                action(browser, name, icon, base, messages, files),
                action(manifest.optJSONObject("page_action"), name, icon, base, messages, files),
                new WebExtension.Delegates());
            List<String> requested = new ArrayList<>();
            for (String key : new String[] {"permissions", "host_permissions"}) {
                JSONArray list = manifest.optJSONArray(key);
                for (int i = 0; list != null && i < list.length(); i++) {
                    if (list.opt(i) instanceof String) requested.add(list.getString(i));
                }
            }
            ext.requestedPermissions = requested;
            return ext;
        } catch (JSONException | IOException e) {
            throw new WebExtension.InstallException(WebExtension.InstallException.ErrorCodes.ERROR_CORRUPT_FILE);
        }
    }

    private static WebExtension.Action action(JSONObject json, String name, Image fallbackIcon, String base,
                                              JSONObject messages, Files files) throws IOException {
        if (json == null) return null;
        Image icon = image(json.opt("default_icon"), files);
        String popup = json.optString("default_popup", null);
        return new WebExtension.Action(localized(json.optString("default_title", name), messages),
            icon != null ? icon : fallbackIcon, true, null, null, null,
            popup == null || popup.isEmpty() ? null : base + popup);
    }

    /** The largest icon of an "icons"-style value: a path, or sizes mapped to paths. */
    private static Image image(Object icons, Files files) throws IOException {
        // Only the largest listed icon is read. GeckoView's Image keeps the listed sizes and picks
        // the one that fits the bitmap asked for.
        String path = null;
        if (icons instanceof String) {
            path = (String) icons;
        } else if (icons instanceof JSONObject) {
            int best = -1;
            for (Iterator<String> keys = ((JSONObject) icons).keys(); keys.hasNext(); ) {
                String key = keys.next();
                int size = key.matches("\\d+") ? Integer.parseInt(key) : 0;
                if (size > best) {
                    best = size;
                    path = ((JSONObject) icons).optString(key, null);
                }
            }
        }
        if (path == null) return null;
        byte[] bytes = files.read(path.startsWith("/") ? path.substring(1) : path);
        return bytes == null ? null : new Image(bytes);
    }

    private static JSONObject localeMessages(JSONObject manifest, Files files) throws IOException {
        // Only the manifest's default_locale is read. GeckoView first tries the app's current
        // locale and falls back to default_locale.
        String locale = manifest.optString("default_locale", null);
        if (locale == null) return null;
        byte[] bytes = files.read("_locales/" + locale + "/messages.json");
        try {
            return bytes == null ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Resolves a "__MSG_key__" text through the default locale's messages. */
    private static String localized(String text, JSONObject messages) {
        if (text == null || messages == null || !text.startsWith("__MSG_") || !text.endsWith("__")) return text;
        String key = text.substring(6, text.length() - 2);
        for (Iterator<String> keys = messages.keys(); keys.hasNext(); ) {
            String k = keys.next();
            JSONObject entry = messages.optJSONObject(k);
            if (k.equalsIgnoreCase(key) && entry != null) return entry.optString("message", text);
        }
        return text;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
