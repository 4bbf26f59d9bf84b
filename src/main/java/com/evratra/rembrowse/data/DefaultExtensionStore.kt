package com.evratra.rembrowse.data

/**
 * Two one-way flags about the default blocker extension, kept between runs.
 */
interface DefaultExtensionStore {
    var blockerMovedToUblock: Boolean

    var defaultBlockerProvisioned: Boolean
}
