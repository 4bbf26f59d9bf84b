package com.evratra.rembrowse.engine

import com.evratra.rembrowse.model.PermissionAnswer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One outstanding page permission question. [answer] is final: a second call
 * is ignored.
 *
 * @property id identifies this ask.
 * @property tabId the tab the question was asked in.
 * @property origin the origin the question is asked for.
 */
class SitePermissionAsk(
    val id: String,
    val tabId: String,
    val origin: String,
    val kinds: Set<PageCapability>,
    val embeddedOrigin: String?,
    val stored: Map<PageCapability, PermissionDecision>,
    private val onAnswer: (PermissionAnswer) -> Unit,
) {
    private val answered = AtomicBoolean(false)
    val isAnswered: Boolean get() = answered.get()

    fun answer(answer: PermissionAnswer) {
        // compareAndSet lets exactly one caller through, even across threads, so onAnswer runs at
        // most once. isAnswered turns true before onAnswer is invoked.
        if (answered.compareAndSet(false, true)) onAnswer(answer)
    }
}
