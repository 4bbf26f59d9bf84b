/*
 * Passes a window's touch and generic motion events through the touchpad filter before they reach
 * the window's existing callback, and forwards every other callback to it unchanged. For each
 * filtered event, the filter decides whether and with which event to call the supplied lambda. The
 * wrapper takes its return value from the original callback's result, captured inside that lambda.
 * Touch events go through the per-instance filter given at construction, so its state is shared
 * across calls; generic motion uses the static filterGeneric.
 */
package com.evratra.rembrowse.ui.components

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.evratra.rembrowse.engine.TouchpadInputFilter

/**
 * Wrapper del `Window.Callback` per aggiungere il filtro touchpad a livello
 * di dispatch finestra. Usato per filtrare anche gli eventi dei dialog.
 */
internal class TouchpadWindowCallback(
    private val original: Window.Callback,
    private val touchpad: TouchpadInputFilter,
) : Window.Callback {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Starts as true, so a touch event the filter swallows without calling the lambda is
        // reported to the window as handled.
        var consumed = true
        // The original callback receives whatever event the filter passes on; if the lambda runs
        // more than once, the last result is kept.
        touchpad.filter(event) { e -> consumed = original.dispatchTouchEvent(e) }
        return consumed
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Unlike touch, the default here is false, so a generic event that filterGeneric does not
        // forward is reported as not handled.
        var consumed = false
        TouchpadInputFilter.filterGeneric(event) { e ->
            consumed = original.dispatchGenericMotionEvent(e)
        }
        return consumed
    }

    // Resto delegato tale e quale
    override fun dispatchKeyEvent(event: KeyEvent?) = original.dispatchKeyEvent(event)
    override fun dispatchKeyShortcutEvent(event: KeyEvent?) = original.dispatchKeyShortcutEvent(event)
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?) =
        original.dispatchPopulateAccessibilityEvent(event)
    override fun dispatchTrackballEvent(event: MotionEvent?) = original.dispatchTrackballEvent(event)
    override fun onActionModeFinished(mode: ActionMode?) = original.onActionModeFinished(mode)
    override fun onActionModeStarted(mode: ActionMode?) = original.onActionModeStarted(mode)
    override fun onAttachedToWindow() = original.onAttachedToWindow()
    override fun onContentChanged() = original.onContentChanged()
    override fun onCreatePanelMenu(featureId: Int, menu: Menu) = original.onCreatePanelMenu(featureId, menu)
    override fun onCreatePanelView(featureId: Int): View? = original.onCreatePanelView(featureId)
    override fun onDetachedFromWindow() = original.onDetachedFromWindow()
    override fun onMenuItemSelected(featureId: Int, item: MenuItem) = original.onMenuItemSelected(featureId, item)
    override fun onMenuOpened(featureId: Int, menu: Menu) = original.onMenuOpened(featureId, menu)
    override fun onPanelClosed(featureId: Int, menu: Menu) = original.onPanelClosed(featureId, menu)
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) =
        original.onPreparePanel(featureId, view, menu)
    override fun onSearchRequested() = original.onSearchRequested()
    override fun onSearchRequested(searchEvent: SearchEvent?) = original.onSearchRequested(searchEvent)
    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
        original.onWindowAttributesChanged(attrs)
    override fun onWindowFocusChanged(hasFocus: Boolean) = original.onWindowFocusChanged(hasFocus)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        original.onWindowStartingActionMode(callback)
    /**
     * Both onWindowStartingActionMode overloads are forwarded separately, so each keeps the
     * original callback's own behaviour.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        original.onWindowStartingActionMode(callback, type)
}
