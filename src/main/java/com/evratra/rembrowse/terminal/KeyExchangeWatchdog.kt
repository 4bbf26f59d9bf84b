package com.evratra.rembrowse.terminal

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * One-shot timer armed around SSH key exchange. If [arm]ed but not [disarm]ed before [timeoutMillis],
 * it fires [onTimeout].
 */
class KeyExchangeWatchdog(private val timeoutMillis: Long, private val onTimeout: () -> Unit) {
    /**
     * Daemon thread, so a pending timer never keeps the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ssh-kex-watchdog").apply { isDaemon = true } }
    private var pending: ScheduledFuture<*>? = null
    private var stopped = false

    /** True once the timeout has fired. */
    @Volatile var fired: Boolean = false
        private set

    @Synchronized
    fun arm() {
        // Re-arming replaces any earlier countdown, so at most one is pending.
        pending?.cancel(false)
        // After stop() nothing is scheduled, because the executor is shut down. A non-positive
        // timeout disables the watchdog.
        if (stopped || timeoutMillis <= 0) return
        pending = timer.schedule({
            // Set before the callback, so fired reads true even if onTimeout throws.
            fired = true
            runCatching { onTimeout() }
        }, timeoutMillis, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun disarm() {
        pending?.cancel(false)
        pending = null
    }

    @Synchronized
    fun stop() {
        stopped = true
        disarm()
        timer.shutdownNow()
    }
}
