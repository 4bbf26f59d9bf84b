// Stands in for GeckoView's WebNotificationDelegate (GeckoView is not served here).
package org.mozilla.geckoview;

public interface WebNotificationDelegate {
    default void onShowNotification(WebNotification notification) {}

    default void onCloseNotification(WebNotification notification) {}
}
