package com.evratra.rembrowse.engine;

import kotlin.jvm.functions.Function1;

/**
 * Controls one page session; actions run on the engine and results are not returned.
 */
public interface BrowserSessionHandle {
    void clearFindInPage();

    void exitFullScreen();

    /**
     * Match results arrive through the callback, not as a return value.
     */
    void findInPage(String query, boolean backwards, boolean matchCase, Function1 function1);

    void goBack();

    void goForward();

    void loadUrl(String url);

    void print();

    void reload();

    void setDesktopMode(boolean desktop);

    void setFocusedForExtensions(boolean focused);

    void setVisible(boolean visible);

    void stop();
}
