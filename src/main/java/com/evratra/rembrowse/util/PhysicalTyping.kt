package com.evratra.rembrowse.util

object PhysicalTyping {

    /**
     * Only the key code decides; the character and the modifier flags are not read.
     */
    fun goesStraightToPage(keyCode: Int, unicodeChar: Int, control: Boolean, meta: Boolean): Boolean =
        isEnter(keyCode)

    /**
     * Device id -1 is never physical, nor is any event with flag bit 2 (FLAG_SOFT_KEYBOARD) set.
     */
    fun isPhysical(deviceId: Int, flags: Int): Boolean = deviceId != -1 && flags and 2 == 0

    /**
     * Same two codes that CAPTURE_FOCUSED reacts to.
     */
    fun isEnter(keyCode: Int): Boolean = keyCode == 66 || keyCode == 160
}
