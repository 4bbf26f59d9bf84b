/*
 * Adapts MainActivity.interceptShortcutBeforeIme into a key-event function and returns the
 * activity's Boolean result unchanged.
 */
package com.evratra.rembrowse

import android.view.KeyEvent

internal class OnCreateShortcutHandler(private val activity: MainActivity) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = activity.interceptShortcutBeforeIme(event)
}
