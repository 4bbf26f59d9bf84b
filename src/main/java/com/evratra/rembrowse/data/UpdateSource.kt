package com.evratra.rembrowse.data

import java.io.File

/**
 * Both calls suspend and report their outcome as a Result.
 */
interface UpdateSource {
    suspend fun download(update: AvailableUpdate, file: File, onProgress: (Long) -> Unit): Result<File>

    suspend fun fetchManifest(): Result<UpdateManifest>
}
