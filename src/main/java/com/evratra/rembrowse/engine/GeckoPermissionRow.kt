package com.evratra.rembrowse.engine

/**
 * A site permission record read from GeckoView, compared by value.
 */
data class GeckoPermissionRow(
    val uri: String,
    val principal: String,
    val type: String,
    val value: Int,
    private val privateMode: Boolean,
    private val contextId: String?,
) {
    // True for rows outside private browsing and without a context id.
    val isPlain: Boolean get() = !privateMode && contextId.isNullOrEmpty()
}
