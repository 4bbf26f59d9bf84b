// Stands in for GeckoView's WebNotification (GeckoView is not served here): a page's
// notification as the engine hands it to the WebNotificationDelegate. Clicks and dismissals
// would reach the page's script, which the stand-in has none of.
package org.mozilla.geckoview;

public class WebNotification {
    public final String title;
    public final String tag;
    public final String text;
    public final String imageUrl;
    public final String source;
    public final boolean silent;
    public final boolean privateBrowsing;

    public WebNotification(String title, String tag, String text, String imageUrl, String source,
                           boolean silent, boolean privateBrowsing) {
        this.title = title;
        this.tag = tag;
        this.text = text;
        this.imageUrl = imageUrl;
        this.source = source;
        this.silent = silent;
        this.privateBrowsing = privateBrowsing;
    }

    public void click() {}

    public void dismiss() {}
}
