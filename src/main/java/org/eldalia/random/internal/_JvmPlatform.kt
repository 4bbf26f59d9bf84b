/*
 * Fills byte arrays from one SecureRandom, shared across all calls.
 */
package org.eldalia.random.internal

import java.security.SecureRandom

private val RNG: SecureRandom = SecureRandom()

internal fun ByteArray.cryptoRandFill() {
    RNG.nextBytes(this)
}
