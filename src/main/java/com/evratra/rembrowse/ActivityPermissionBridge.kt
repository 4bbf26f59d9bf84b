package com.evratra.rembrowse

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.evratra.rembrowse.engine.AndroidPermissionRequester

/**
 * A queued [AndroidPermissionRequester]: status checks go through the application context,
 * and the system dialog is shown through a launcher that is attached from outside.
 *
 * Requests never overlap. If an Android permission dialog is already in flight when another
 * request arrives, the new request stays queued until onResult fires again.
 */
class ActivityPermissionBridge(context: Context) : AndroidPermissionRequester {

    private class Request(
        val permissions: List<String>,
        val onResult: (Set<String>) -> Unit
    ) {
        /**
         * An in-flight request is no longer in the queue, so removing it there can't stop it. This
         * flag is what suppresses its callback.
         */
        var cancelled = false
    }

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Request>()
    private var inFlight: Request? = null
    private var launcher: ((Array<String>) -> Unit)? = null

    override fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) ==
            PackageManager.PERMISSION_GRANTED

    override fun request(
        permissions: List<String>,
        onResult: (Set<String>) -> Unit
    ): AndroidPermissionRequester.Pending {
        val req = Request(permissions.distinct(), onResult)
        runOnMain {
            queue.addLast(req)
            launchNext()
        }
        return AndroidPermissionRequester.Pending {
            runOnMain {
                req.cancelled = true
                queue.remove(req)
            }
        }
    }

    /** Binds the launcher that shows the system dialog; queued requests start once one is
     *  attached. Only one Android dialog may be outstanding. */
    fun attach(launch: (Array<String>) -> Unit) {
        launcher = launch
        launchNext()
    }

    fun detach(launch: (Array<String>) -> Unit) {
        // Compared by identity, so detaching a stale launcher leaves a newer one attached.
        if (launcher === launch) launcher = null
    }

    /** The registered launcher calls this with the OS's answer. */
    fun onResult() {
        // A result arriving with nothing in flight is ignored.
        val req = inFlight ?: return
        inFlight = null
        // A cancelled request still clears inFlight, so the queue moves on, but its callback is
        // skipped. The result is read back from isGranted rather than taken from the dialog.
        if (!req.cancelled) req.onResult(grantedOf(req))
        launchNext()
    }

    private fun launchNext() {
        while (inFlight == null) {
            val launch = launcher ?: return
            val req = queue.removeFirstOrNull() ?: return
            val missing = req.permissions.filterNot(::isGranted)

            // Everything is already granted: answer immediately and continue.
            if (missing.isEmpty()) {
                req.onResult(grantedOf(req))
                continue
            }

            inFlight = req
            try {
                launch(missing.toTypedArray())
            } catch (failure: RuntimeException) {
                Log.w(TAG, "Couldn't ask for permissions", failure)
                // Clearing inFlight lets the loop go on to the next request. The caller gets
                // whatever is currently granted.
                inFlight = null
                req.onResult(grantedOf(req))
            }
        }
    }

    private fun grantedOf(req: Request): Set<String> =
        req.permissions.filterTo(mutableSetOf()) { isGranted(it) }

    private fun runOnMain(body: () -> Unit) {
        // Runs inline on the main thread, so onResult may fire before request returns.
        if (Looper.myLooper() == Looper.getMainLooper()) body() else mainHandler.post(body)
    }

    private companion object {
        const val TAG = "ActivityPermissionBridge"
    }
}
