/*
 * Exposes a ChromePointerIconClaim as a function that reads its isClaimed value on every call.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.ui.components.ChromePointerIconClaim

internal class ChromePointerClaimedProbe(private val claim: ChromePointerIconClaim) : () -> Boolean {
    override fun invoke(): Boolean = claim.isClaimed
}
