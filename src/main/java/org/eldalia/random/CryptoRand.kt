package org.eldalia.random

import org.eldalia.random.internal.cryptoRandFill

public abstract class CryptoRand protected constructor() {

    /**
     * [CryptoRand] singleton backed by [java.security.SecureRandom].
     * */
    public companion object Default : CryptoRand() {

        /**
         * Fills [buf] with random bytes. An empty array is returned as is.
         *
         * @param [buf] The destination [ByteArray] to fill.
         * @return The buffer that was passed to [buf].
         * */
        public open fun nextBytes(buf: ByteArray): ByteArray {
            // Empty buffers skip the platform call; callers get the same array instance back
            // either way.
            if (buf.isEmpty()) return buf
            // Overwrites every byte of buf in place.
            buf.cryptoRandFill()
            return buf
        }

        public override fun toString(): String = "CryptoRand.Default"
    }
}
