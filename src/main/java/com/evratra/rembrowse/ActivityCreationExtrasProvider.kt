/*
 * Supplies ViewModel creation extras for an activity, preferring a producer passed in by the
 * caller.
 */
package com.evratra.rembrowse

import androidx.activity.ComponentActivity

internal class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
