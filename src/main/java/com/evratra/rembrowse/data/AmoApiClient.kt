package com.evratra.rembrowse.data

/** Access to AMO's extension search. */
interface AmoApiClient {
    /**
     * Both return the raw response body as text; failures come back inside the Result.
     */
    suspend fun searchExtensions(query: String, pageSize: Int = 20): Result<String>
    suspend fun fetchFeaturedExtensions(pageSize: Int = 20): Result<String>
}
