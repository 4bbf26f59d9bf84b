/*
 * Exposes the activity's default ViewModel factory as a no-argument function, read from the
 * activity on every call.
 */
package com.evratra.rembrowse

import androidx.activity.ComponentActivity

internal class ActivityDefaultViewModelFactory(
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
