/*
 * Adapts MainActivity.pickFilesFor into a function that forwards each file-picker prompt to the
 * activity.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.PagePrompt

internal class FilePickerReference(private val activity: MainActivity) : (PagePrompt.FilePicker) -> Unit {
    override fun invoke(prompt: PagePrompt.FilePicker) {
        activity.pickFilesFor(prompt)
    }
}
