package com.evratra.rembrowse.ui.components

/**
 * Tracks which claimants currently claim the shared pointer icon.
 */
class ChromePointerIconClaim {
    /**
     * A set, so repeated claims by one claimant count once and a single release clears them.
     */
    private val claimants = HashSet<Any>()

    /** True while any claimant holds the claim. */
    val isClaimed: Boolean get() = claimants.isNotEmpty()

    fun set(claimant: Any, claimed: Boolean) {
        if (claimed) claimants.add(claimant) else claimants.remove(claimant)
    }
}
