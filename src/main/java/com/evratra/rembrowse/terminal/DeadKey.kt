/*
 * Wraps one mutable int so a pending accent can be shared and updated by reference.
 */
package com.evratra.rembrowse.terminal

/**
 * The combining character for a pending dead key, or `0` when none is pending.
 */
class DeadKey {
    var accent: Int = 0
}
