/*
 * Exposes the activity's ViewModel store as a no-argument function, read from the activity on
 * every call.
 */
package com.evratra.rembrowse

import androidx.activity.ComponentActivity

internal class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
