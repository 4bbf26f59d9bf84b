/*
 * An interface for a target that takes Android key events and answers each with a boolean.
 */
package com.evratra.rembrowse.util;

import android.view.KeyEvent;

public interface PageKeyTarget {
    boolean sendKeyPastKeyboardApp(KeyEvent keyEvent);

    boolean takesKeysPastKeyboardApp(boolean isEnter);
}
