package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.AmoAddon

/** Access to AMO's extension search. */
interface AmoApiClient {
    /**
     * Both return the parsed add-ons; failures come back inside the Result.
     */
    suspend fun searchExtensions(query: String, pageSize: Int = 20): Result<List<AmoAddon>>
    suspend fun fetchFeaturedExtensions(pageSize: Int = 20): Result<List<AmoAddon>>
}
