package asia.hombre.keccak.api

import asia.hombre.keccak.FlexiByte
import asia.hombre.keccak.KeccakHash
import asia.hombre.keccak.KeccakParameter
import asia.hombre.keccak.internal.AbstractKeccakFunction
import asia.hombre.keccak.internal.KeccakMath
import asia.hombre.keccak.streams.HashInputStream
import asia.hombre.keccak.streams.HashOutputStream

/**
 * `cSHAKE256` function with a configurable function name and customization string.
 *
 * When both the function name and the customization string are empty it behaves like `SHAKE256`.
 *
 * @property outputLength output length in bytes
 * @property functionName function name bytes
 * @property customization customization string bytes
 */
class cSHAKE256(
    val outputLength: Int = cSHAKE256.parameter.minLength / 8,
    val functionName: ByteArray = byteArrayOf(),
    val customization: ByteArray = byteArrayOf(),
) : AbstractKeccakFunction(PARAMETER.BYTERATE) {

    override val parameter: KeccakParameter = Companion.parameter

    /**
     * Prefix of the encoded function name followed by the encoded customization, padded to a
     * multiple of BYTERATE so it fills whole blocks.
     */
    private val PADDING = KeccakMath.padBytes(
        KeccakMath.encodeStringBytes(functionName) + KeccakMath.encodeStringBytes(customization),
        parameter.BYTERATE
    )

    /**
     * Initializers run in order, so PADDING exists here. When either input is non-empty this also
     * absorbs the prefix before any user data. With both empty nothing is absorbed and the
     * SHAKE256 suffix is used.
     */
    private val SUFFIX = if(functionName.size + customization.size != 0) {
        super.update(PADDING)
        parameter.SUFFIX
    } else KeccakParameter.SHAKE_256.SUFFIX

    /**
     * @param chunks input data
     * @return digest value as a byte array.
     */
    override fun computeDigest(chunks: Pair<ByteArray, ByteArray>): ByteArray {
        return KeccakHash.generateDirectOutput(parameter, outputLength, chunks, SUFFIX)
            .apply { if(functionName.size + customization.size != 0) super.update(PADDING) }
    }

    /**
     * @param chunks input data
     * @return output stream producing the digest
     */
    override fun computeAsHashStream(chunks: Pair<ByteArray, ByteArray>): HashOutputStream {
        // Stream length is capped at parameter.maxLength bits, converted to bytes.
        return HashOutputStream(parameter, SUFFIX, chunks, parameter.maxLength / 8).apply { if(functionName.size + customization.size != 0) super.update(PADDING) }
    }

    companion object {
        private val PARAMETER = KeccakParameter.CSHAKE_256

        /** The [KeccakParameter] used by `cSHAKE256`. */
        val parameter: KeccakParameter
            get() = PARAMETER

        /** Creates a [HashInputStream] for `cSHAKE256` with the given function name and customization string. */
        fun newInputStream(
            functionName: ByteArray = byteArrayOf(),
            customization: ByteArray = byteArrayOf()
        ): HashInputStream {
            return object : HashInputStream(parameter, parameter.maxLength / 8) {
                init {
                    // Writes the same padded prefix as the class does, under the same non-empty
                    // condition.
                    if(functionName.size + customization.size != 0) super.write(
                        KeccakMath.padBytes(
                            KeccakMath.encodeStringBytes(functionName) + KeccakMath.encodeStringBytes(customization),
                            parameter.BYTERATE
                        )
                    )
                }
                override val SUFFIX: FlexiByte
                    get() = if(functionName.size + customization.size != 0) Companion.parameter.SUFFIX else KeccakParameter.SHAKE_256.SUFFIX
            }
        }
    }
}
