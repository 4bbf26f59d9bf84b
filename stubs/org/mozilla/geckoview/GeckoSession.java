// Stands in for GeckoView's GeckoSession (GeckoView is not served here). It renders nothing: a load
// of an http(s) address is a plain GET off the main thread, and the delegates the app set get, on
// the main thread, the calls the engine makes for it. Pages that are not pages become downloads,
// failures go to onLoadError, and the session keeps its own history. Page-side events that need a
// page's script (prompts, permission requests, context menus, fullscreen, media) reach the app only
// when something calls the delegates it registered.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoSession {
    public static final int FINDER_FIND_BACKWARDS = 1;
    public static final int FINDER_FIND_MATCH_CASE = 2;
    public static final int FINDER_DISPLAY_HIGHLIGHT_ALL = 1;

    /** Fetches and other slow work, off the main thread. */
    static final ExecutorService LOADER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "GeckoSession-loader");
        t.setDaemon(true);
        return t;
    });

    private static final List<String> INTERNAL_SCHEMES =
        Arrays.asList("about", "data", "resource", "moz-extension", "chrome", "blob", "view-source");

    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private boolean open;
    private boolean active;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private MediaDelegate mediaDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;
    private PrintDelegate printDelegate;
    private final SessionFinder finder = new SessionFinder(this);
    private final SessionTextInput textInput = new SessionTextInput(this);
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();

    private final List<Page> history = new ArrayList<>();
    private int index = -1;
    /** Bumped by every load, stop and close; a load whose number is no longer current is dropped. */
    private int loadSerial;
    private boolean loading;
    /** The view showing this session, told of each page shown. */
    GeckoView view;

    public GeckoSession() { this(new GeckoSessionSettings.Builder().build()); }

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("Session is open");
        this.runtime = runtime;
        open = true;
    }

    public boolean isOpen() { return open; }

    public void close() {
        open = false;
        loadSerial++;
        loading = false;
    }

    /**
     * Only stored and never read here, where GeckoView uses it to mark the session as visible or
     * not and throttles an inactive one.
     */
    public void setActive(boolean active) { this.active = active; }

    public GeckoSessionSettings getSettings() { return settings; }

    // ── Delegates ───────────────────────────────────────────────────────────

    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setNavigationDelegate(NavigationDelegate d) { navigationDelegate = d; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setProgressDelegate(ProgressDelegate d) { progressDelegate = d; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setContentDelegate(ContentDelegate d) { contentDelegate = d; }
    public MediaDelegate getMediaDelegate() { return mediaDelegate; }
    public void setMediaDelegate(MediaDelegate d) { mediaDelegate = d; }
    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setPromptDelegate(PromptDelegate d) { promptDelegate = d; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }
    public void setPermissionDelegate(PermissionDelegate d) { permissionDelegate = d; }
    public PrintDelegate getPrintDelegate() { return printDelegate; }
    public void setPrintDelegate(PrintDelegate d) { printDelegate = d; }

    public SessionFinder getFinder() { return finder; }
    public SessionTextInput getTextInput() { return textInput; }
    public WebExtension.SessionController getWebExtensionController() { return webExtensionController; }

    // ── Navigation ──────────────────────────────────────────────────────────

    public void loadUri(String uri) { navigate(uri, true); }

    public void reload() {
        if (index >= 0) navigate(history.get(index).uri, false);
    }

    public void goBack() {
        if (index > 0) navigate(history.get(--index).uri, false);
    }

    public void goForward() {
        if (index < history.size() - 1) navigate(history.get(++index).uri, false);
    }

    public void stop() {
        if (!loading) return;
        loadSerial++;
        loading = false;
        onMain(() -> { if (progressDelegate != null) progressDelegate.onPageStop(this, false); });
    }

    /**
     * Reports the exit straight to the content delegate even when nothing is in fullscreen, where
     * in GeckoView the page leaves fullscreen and the engine then reports it.
     */
    public void exitFullScreen() {
        onMain(() -> { if (contentDelegate != null) contentDelegate.onFullScreen(this, false); });
    }

    public void restoreState(SessionState state) {
        history.clear();
        history.addAll(state.entries);
        index = state.index;
        if (index >= 0) navigate(history.get(index).uri, false);
    }

    /** Starts a load of [uri]; [push] adds a history entry, otherwise the current one is replaced. */
    private void navigate(String uri, boolean push) {
        final int serial = ++loadSerial;
        loading = true;
        onMain(() -> {
            if (serial == loadSerial && progressDelegate != null) progressDelegate.onPageStart(this, uri);
        });
        Matcher m = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):(.*)$", Pattern.DOTALL).matcher(uri == null ? "" : uri.trim());
        if (!m.matches()) {
            fail(serial, uri, push, WebRequestError.ERROR_MALFORMED_URI, WebRequestError.ERROR_CATEGORY_URI);
            return;
        }
        String scheme = m.group(1).toLowerCase(Locale.ROOT);
        String rest = m.group(2);
        if (scheme.equals("http") || scheme.equals("https")) {
            String userAgent = settings.getUserAgentMode() == GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
                ? "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0" : getDefaultUserAgent();
            LOADER.execute(() -> fetch(serial, uri, push, userAgent));
        } else if (scheme.equals("file")) {
            LOADER.execute(() -> {
                File file = new File(Uri.parse(uri).getPath());
                if (!file.isFile()) {
                    fail(serial, uri, push, WebRequestError.ERROR_FILE_NOT_FOUND, WebRequestError.ERROR_CATEGORY_URI);
                } else try {
                    String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    onMain(() -> show(serial, Page.of(uri, html), push, true));
                } catch (IOException e) {
                    fail(serial, uri, push, WebRequestError.ERROR_FILE_ACCESS_DENIED, WebRequestError.ERROR_CATEGORY_URI);
                }
            });
        } else if (INTERNAL_SCHEMES.contains(scheme)) {
            // Internal addresses load without a fetch; a data: address carries its own page.
            String html = scheme.equals("data") ? dataText(rest) : "";
            onMain(() -> show(serial, Page.of(uri, html), push, true));
        } else {
            fail(serial, uri, push, WebRequestError.ERROR_UNKNOWN_PROTOCOL, WebRequestError.ERROR_CATEGORY_URI);
        }
    }

    /** The GET of an http(s) address, on a loader thread. */
    private void fetch(int serial, String uri, boolean push, String userAgent) {
        try {
            URL url = new URL(uri);
            if (url.getHost() == null || url.getHost().isEmpty()) throw new MalformedURLException("No host: " + uri);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // HttpURLConnection follows redirects only within one protocol, so an http to https
            // redirect ends the load with the 3xx response itself, where GeckoView would follow
            // it.
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("User-Agent", userAgent);
            int status = c.getResponseCode();
            String finalUri = c.getURL().toString();
            String type = c.getContentType();
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Only HTML or an untyped body counts as a page, so text, images and PDFs below status
            // 400 go to onExternalResponse as downloads, where GeckoView would show them itself.
            boolean isPage = mime.isEmpty() || mime.equals("text/html") || mime.equals("application/xhtml+xml");
            String disposition = c.getHeaderField("Content-Disposition");
            boolean attachment = disposition != null && disposition.trim().toLowerCase(Locale.ROOT).startsWith("attachment");
            if (attachment || (!isPage && status < 400)) {
                // Not a page: handed to the app as a download, with its body still to be read.
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
                }
                WebResponse response = new WebResponse(finalUri, status, headers, c.getInputStream(), false);
                onMain(() -> {
                    if (serial != loadSerial) return;
                    loading = false;
                    if (contentDelegate != null) contentDelegate.onExternalResponse(this, response);
                    if (progressDelegate != null) progressDelegate.onPageStop(this, true);
                });
                return;
            }
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String html = in == null ? "" : read(in, charsetOf(type));
            onMain(() -> show(serial, Page.of(finalUri, html), push, true));
        } catch (UnknownHostException e) {
            fail(serial, uri, push, WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_URI);
        } catch (ConnectException | NoRouteToHostException e) {
            fail(serial, uri, push, WebRequestError.ERROR_CONNECTION_REFUSED, WebRequestError.ERROR_CATEGORY_NETWORK);
        } catch (SocketTimeoutException e) {
            fail(serial, uri, push, WebRequestError.ERROR_NET_TIMEOUT, WebRequestError.ERROR_CATEGORY_NETWORK);
        } catch (javax.net.ssl.SSLException e) {
            fail(serial, uri, push, WebRequestError.ERROR_SECURITY_SSL, WebRequestError.ERROR_CATEGORY_SECURITY);
        } catch (MalformedURLException | IllegalArgumentException e) {
            fail(serial, uri, push, WebRequestError.ERROR_MALFORMED_URI, WebRequestError.ERROR_CATEGORY_URI);
        } catch (ProtocolException e) {
            fail(serial, uri, push, WebRequestError.ERROR_REDIRECT_LOOP, WebRequestError.ERROR_CATEGORY_NETWORK);
        } catch (IOException e) {
            fail(serial, uri, push, WebRequestError.ERROR_NET_INTERRUPT, WebRequestError.ERROR_CATEGORY_NETWORK);
        }
    }

    /** Asks the navigation delegate for an error page and shows it at the failed address. */
    private void fail(int serial, String uri, boolean push, int code, int category) {
        onMain(() -> {
            if (serial != loadSerial) return;
            GeckoResult<String> page = navigationDelegate == null ? null
                : navigationDelegate.onLoadError(this, uri, new WebRequestError(code, category));
            if (page == null) {
                stopFailed(serial);
                return;
            }
            // Only a data: address is read back as the error page; any other address the delegate
            // returns gives a blank page titled with the failed address, where GeckoView would
            // load the returned address.
            page.accept(errorUri -> {
                if (errorUri == null) {
                    stopFailed(serial);
                } else if (serial == loadSerial) {
                    Matcher data = Pattern.compile("^data:(.*)$", Pattern.DOTALL).matcher(errorUri);
                    show(serial, Page.of(uri, data.matches() ? dataText(data.group(1)) : ""), push, false);
                }
            }, error -> stopFailed(serial));
        });
    }

    private void stopFailed(int serial) {
        if (serial != loadSerial) return;
        loading = false;
        if (progressDelegate != null) progressDelegate.onPageStop(this, false);
    }

    /** Shows [page] the way the engine reports a finished load. */
    private void show(int serial, Page page, boolean push, boolean success) {
        if (serial != loadSerial) return;
        loading = false;
        if (push) {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(page);
            index = history.size() - 1;
        } else if (index >= 0) {
            history.set(index, page);
        } else {
            history.add(page);
            index = 0;
        }
        if (navigationDelegate != null) {
            // Passes an empty permission list and no user gesture, where GeckoView passes the
            // page's stored content permissions and whether a gesture started the load.
            navigationDelegate.onLocationChange(this, page.uri, new ArrayList<>(), false);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        }
        // Progress jumps straight to 100 once the page is shown, where GeckoView reports
        // intermediate values as the load goes on.
        if (progressDelegate != null) progressDelegate.onProgressChange(this, 100);
        if (contentDelegate != null) contentDelegate.onTitleChange(this, page.title);
        if (progressDelegate != null) {
            Uri parsed = Uri.parse(page.uri);
            // isSecure follows the scheme alone with no certificate behind it and isException is
            // always false, where GeckoView derives these from the connection and also reports the
            // certificate.
            progressDelegate.onSecurityChange(this, new ProgressDelegate.SecurityInformation(
                "https".equalsIgnoreCase(parsed.getScheme()), false,
                parsed.getScheme() + "://" + parsed.getAuthority()));
            progressDelegate.onPageStop(this, success);
            progressDelegate.onSessionStateChange(this, new SessionState(history, index));
        }
        if (view != null) view.showPage(page.uri, page.title);
    }

    String currentUri() { return index >= 0 ? history.get(index).uri : "about:blank"; }

    String currentTitle() { return index >= 0 ? history.get(index).title : ""; }

    String currentText() { return index >= 0 ? history.get(index).text : ""; }

    // ── Print ───────────────────────────────────────────────────────────────

    public void printPageContent() {
        if (printDelegate != null) printDelegate.onPrint(this);
    }

    public GeckoResult<Boolean> isPdfJs() {
        // PDF responses are downloads here, never shown in a viewer.
        return GeckoResult.fromValue(false);
    }

    public SessionPdfFileSaver getPdfFileSaver() { return new SessionPdfFileSaver(this); }

    /** The page's title and text laid out on A4 pages of a real PDF. */
    public GeckoResult<InputStream> saveAsPdf() {
        return GeckoResult.fromValue(new ByteArrayInputStream(pdfOf(currentTitle(), currentText())));
    }

    /**
     * A plain PDF 1.4 file written here (android.graphics.pdf.PdfDocument has no working
     * implementation on the Robolectric host): the title in Helvetica-Bold, the text in Helvetica,
     * wrapped at about 90 characters, 50 lines to an A4 page.
     */
    static byte[] pdfOf(String title, String text) {
        List<String> lines = new ArrayList<>();
        String rest = text.trim();
        while (!rest.isEmpty()) {
            int n = Math.min(90, rest.length());
            int space = rest.lastIndexOf(' ', n);
            if (n < rest.length() && space > 0) n = space;
            lines.add(rest.substring(0, n).trim());
            rest = rest.substring(n).trim();
        }
        List<String> contents = new ArrayList<>();
        int i = 0;
        do {
            StringBuilder c = new StringBuilder("BT\n");
            if (contents.isEmpty()) c.append("/F2 16 Tf 48 794 Td (").append(pdfText(title)).append(") Tj 0 -28 Td\n");
            else c.append("48 794 Td\n");
            c.append("/F1 11 Tf 14 TL\n");
            for (int k = 0; k < 50 && i < lines.size(); k++, i++) c.append("(").append(pdfText(lines.get(i))).append(") Tj T*\n");
            contents.add(c.append("ET\n").toString());
        } while (i < lines.size());
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < contents.size(); p++) kids.append(5 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < contents.size(); p++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                + (6 + 2 * p) + " 0 R >>");
            String content = contents.get(p);
            objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int o = 0; o < objects.size(); o++) {
            offsets.add(pdf.length());
            pdf.append(o + 1).append(" 0 obj\n").append(objects.get(o)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A PDF string's text: Latin-1 only (others become '?'), with its delimiters escaped. */
    private static String pdfText(String s) {
        StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') out.append('\\');
            out.append(ch < 32 || ch > 255 ? '?' : ch);
        }
        return out.toString();
    }

    public static String getDefaultUserAgent() {
        return "Mozilla/5.0 (Android " + Build.VERSION.RELEASE + "; Mobile; rv:128.0) Gecko/128.0 Firefox/128.0";
    }

    // ── Page text ───────────────────────────────────────────────────────────

    private static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static Charset charsetOf(String contentType) {
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, charset)) {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /** The text of a data: address's payload (after "data:"). */
    private static String dataText(String payload) {
        int comma = payload.indexOf(',');
        if (comma < 0) return "";
        String meta = payload.substring(0, comma);
        String data = payload.substring(comma + 1);
        byte[] bytes = meta.toLowerCase(Locale.ROOT).endsWith(";base64")
            ? Base64.getMimeDecoder().decode(data)
            : Uri.decode(data).getBytes(StandardCharsets.UTF_8);
        return new String(bytes, charsetOf(meta));
    }

    private static String decodeEntities(String s) {
        Matcher m = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "nbsp": r = " "; break;
                default:
                    int cp = e.startsWith("#x") || e.startsWith("#X")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** One history entry: an address with its page's title and text. */
    static final class Page {
        final String uri;
        final String title;
        final String text;

        Page(String uri, String title, String text) {
            this.uri = uri;
            this.title = title;
            this.text = text;
        }

        /** The page's <title>, else the address, and its visible text. */
        static Page of(String uri, String html) {
            Matcher t = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            String title = t.find() ? decodeEntities(t.group(1)).replaceAll("\\s+", " ").trim() : "";
            String text = html
                .replaceAll("(?is)<(script|style|head|noscript|template)\\b[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("<[^>]*>", " ");
            text = decodeEntities(text).replaceAll("\\s+", " ").trim();
            return new Page(uri, title.isEmpty() ? uri : title, text);
        }
    }

    /** The session's history, as handed to onSessionStateChange and back to restoreState. */
    public static class SessionState {
        /**
         * Kept in memory only: GeckoView's SessionState can also be written out and read back with
         * toString and fromString, which this stub lacks, so a state cannot outlive the process.
         */
        final List<Page> entries;
        final int index;

        SessionState(List<Page> entries, int index) {
            this.entries = new ArrayList<>(entries);
            this.index = index;
        }
    }

    public static class FinderResult {
        public final boolean found;
        public final boolean wrapped;
        public final int current;
        public final int total;
        public final String searchString;
        public final int flags;

        FinderResult(boolean found, boolean wrapped, int current, int total, String searchString, int flags) {
            this.found = found;
            this.wrapped = wrapped;
            this.current = current;
            this.total = total;
            this.searchString = searchString;
            this.flags = flags;
        }
    }

    // ── Delegate types ──────────────────────────────────────────────────────

    public interface NavigationDelegate {
        /**
         * Only these callbacks exist here; GeckoView's delegate also has onLoadRequest and
         * onSubframeLoadRequest, which this stub never calls before a load.
         */
        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) { return null; }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {}
        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {}

        class SecurityInformation {
            public final boolean isSecure;
            public final boolean isException;
            public final String origin;

            public SecurityInformation(boolean isSecure, boolean isException, String origin) {
                this.isSecure = isSecure;
                this.isException = isException;
                this.origin = origin;
            }
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        default void onFullScreen(GeckoSession session, boolean fullScreen) {}
        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {}
        default void onCloseRequest(GeckoSession session) {}
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}

        class ContextElement {
            public static final int TYPE_NONE = 0;
            public static final int TYPE_IMAGE = 1;
            public static final int TYPE_VIDEO = 2;
            public static final int TYPE_AUDIO = 3;

            public final String linkUri;
            public final String textContent;
            public final String srcUri;
            public final int type;

            public ContextElement(String linkUri, String textContent, int type, String srcUri) {
                this.linkUri = linkUri;
                this.textContent = textContent;
                this.type = type;
                this.srcUri = srcUri;
            }
        }
    }

    public interface MediaDelegate {
        default void onRecordingStatusChanged(GeckoSession session, RecordingDevice[] devices) {}

        class RecordingDevice {
            public static class Status {
                public static final long RECORDING = 0;
                public static final long INACTIVE = 1;
            }

            public static class Type {
                public static final long CAMERA = 0;
                public static final long MICROPHONE = 1;
            }

            public final long status;
            public final long type;

            public RecordingDevice(long status, long type) {
                this.status = status;
                this.type = type;
            }
        }
    }

    public interface PrintDelegate {
        default void onPrint(GeckoSession session) {}

        @Deprecated
        default void onPrint(InputStream pdf) {}

        default GeckoResult<Boolean> onPrintWithStatus(InputStream pdf) {
            onPrint(pdf);
            return GeckoResult.fromValue(true);
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_XR = 3;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;
        int PERMISSION_TRACKING = 7;
        int PERMISSION_STORAGE_ACCESS = 8;

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) { return null; }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {}
        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {}

        class ContentPermission {
            public static final int VALUE_PROMPT = 3;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_ALLOW = 1;

            public final String uri;
            public final String thirdPartyOrigin;
            public final boolean privateMode;
            public final int permission;
            public final int value;
            public final String contextId;

            public ContentPermission(String uri, String thirdPartyOrigin, boolean privateMode, int permission, int value, String contextId) {
                this.uri = uri;
                this.thirdPartyOrigin = thirdPartyOrigin;
                this.privateMode = privateMode;
                this.permission = permission;
                this.value = value;
                this.contextId = contextId;
            }
        }

        class MediaSource {
            public static final int TYPE_VIDEO = 0;
            public static final int TYPE_AUDIO = 1;

            public final String id;
            public final String name;
            public final int type;

            public MediaSource(String id, String name, int type) {
                this.id = id;
                this.name = name;
                this.type = type;
            }
        }

        interface MediaCallback {
            default void grant(MediaSource video, MediaSource audio) {}
            default void reject() {}
        }

        interface Callback {
            default void grant() {}
            default void reject() {}
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }

        /** A prompt's answer, as handed back to the page: the prompt and what it was answered with (null when dismissed). */
        class PromptResponse {
            public final BasePrompt prompt;
            public final Object value;

            PromptResponse(BasePrompt prompt, Object value) {
                this.prompt = prompt;
                this.value = value;
            }
        }

        interface PromptInstanceDelegate {
            default void onPromptDismiss(BasePrompt prompt) {}
        }

        class BasePrompt {
            public final String title;
            private PromptInstanceDelegate delegate;
            private boolean complete;

            protected BasePrompt(String title) { this.title = title; }

            public PromptInstanceDelegate getDelegate() { return delegate; }

            public void setDelegate(PromptInstanceDelegate delegate) { this.delegate = delegate; }

            public boolean isComplete() { return complete; }

            public PromptResponse dismiss() { return answer(null); }

            protected PromptResponse answer(Object value) {
                complete = true;
                return new PromptResponse(this, value);
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 2;
            }

            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int selection) { return answer(selection); }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) { return answer(text); }
        }

        class AuthPrompt extends BasePrompt {
            public static class AuthOptions {
                public static class Flags {
                    public static final int ONLY_PASSWORD = 8;
                    public static final int PREVIOUS_FAILED = 16;
                }

                public final int flags;
                public final String username;

                public AuthOptions(int flags, String username) {
                    this.flags = flags;
                    this.username = username;
                }
            }

            public final String message;
            public final AuthOptions authOptions;

            public AuthPrompt(String title, String message, AuthOptions authOptions) {
                super(title);
                this.message = message;
                this.authOptions = authOptions;
            }

            public PromptResponse confirm(String password) { return answer(new String[] {null, password}); }

            public PromptResponse confirm(String username, String password) { return answer(new String[] {username, password}); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;
            }

            public static class Choice {
                public final String id;
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String id, String label, boolean disabled, boolean selected, boolean separator, Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final String message;
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, String message, int type, Choice[] choices) {
                super(title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(String selectedId) { return answer(new String[] {selectedId}); }

            public PromptResponse confirm(String[] selectedIds) { return answer(selectedIds); }
        }

        class FilePrompt extends BasePrompt {
            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
                public static final int FOLDER = 3;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            /**
             * The context is ignored and the addresses are kept as given, where GeckoView uses the
             * context to resolve content addresses to files.
             */
            public PromptResponse confirm(Context context, Uri[] uris) { return answer(uris); }
        }
    }
}
