/*
 * Exposes BrowserViewModel.answerPermission as a two-argument function value, so a caller holding
 * only a request id and a PermissionAnswer can reply through the captured view model.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class AnswerPermissionReference(
    private val receiver: BrowserViewModel,
) : Function2<String, PermissionAnswer, Unit> {
    override fun invoke(requestId: String, answer: PermissionAnswer): Unit =
        receiver.answerPermission(requestId, answer)
}
