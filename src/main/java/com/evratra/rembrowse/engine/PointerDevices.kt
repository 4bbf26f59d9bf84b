package com.evratra.rembrowse.engine

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice

/**
 * Whether a real (non-virtual) mouse or touchpad is connected. Touchscreens and
 * styluses don't count, even though they also report pointer sources.
 */
object PointerDevices {
    /**
     * Any throwable, including one from the system service, gives false.
     */
    fun hasMouseOrTouchpad(context: Context): Boolean = try {
        // With no InputManager the result is false.
        context.getSystemService(InputManager::class.java)?.let { manager ->
            manager.inputDeviceIds.any { id ->
                val device = manager.getInputDevice(id) ?: return@any false
                // Virtual devices are skipped before their sources are checked.
                if (device.isVirtual) return@any false
                // Touchscreens and styluses are ruled out first.
                !device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN) &&
                        !device.supportsSource(InputDevice.SOURCE_STYLUS) &&
                        (device.supportsSource(InputDevice.SOURCE_MOUSE) ||
                                device.supportsSource(InputDevice.SOURCE_TOUCHPAD))
            }
        } ?: false
    } catch (e: Throwable) {
        false
    }
}
