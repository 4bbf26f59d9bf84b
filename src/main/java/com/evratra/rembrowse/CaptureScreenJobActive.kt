/*
 * Exposes a Job as a function returning whether it is still active.
 */
package com.evratra.rembrowse

import kotlinx.coroutines.Job

internal class CaptureScreenJobActive(private val job: Job) : () -> Boolean {
    override fun invoke(): Boolean = job.isActive
}
