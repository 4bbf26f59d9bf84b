package com.evratra.rembrowse.engine

/**
 * Asks the system for Android runtime permissions and reports the result through a callback.
 */
interface AndroidPermissionRequester {

    fun interface Pending {
        fun cancel()
    }

    fun isGranted(permission: String): Boolean

    /**
     * Returns a Pending so the caller can cancel a request still in flight.
     */
    fun request(permissions: List<String>, onResult: (Set<String>) -> Unit): Pending
}
