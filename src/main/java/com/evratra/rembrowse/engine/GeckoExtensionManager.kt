package com.evratra.rembrowse.engine

import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import org.mozilla.geckoview.GeckoResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspends until the GeckoResult completes with a value or an error. */
private suspend fun GeckoResult<Any>.awaitResult(): Any? =
    suspendCancellableCoroutine { continuation ->
        accept(
            { value -> if (continuation.isActive) continuation.resume(value) },
            { error ->
                // Every failure is logged before the coroutine is resumed with it.
                Log.e("GeckoExtensionManager", "GeckoResult failed", error)

                // A cancelled coroutine is no longer active, so a late result is dropped.
                if (continuation.isActive) {
                    // A null error is replaced, so the caller always gets an exception.
                    continuation.resumeWithException(error ?: IllegalStateException("Unknown GeckoView error"))
                }
            },
        )
    }
