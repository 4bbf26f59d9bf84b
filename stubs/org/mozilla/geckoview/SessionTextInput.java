// Stands in for GeckoView's SessionTextInput (GeckoView is not served here): keys go to the
// session's page while it is open.
package org.mozilla.geckoview;

import android.view.KeyEvent;

public class SessionTextInput {
    private final GeckoSession session;

    SessionTextInput(GeckoSession session) { this.session = session; }

    public boolean onKeyDown(int keyCode, KeyEvent event) { return session.isOpen(); }

    public boolean onKeyUp(int keyCode, KeyEvent event) { return session.isOpen(); }
}
