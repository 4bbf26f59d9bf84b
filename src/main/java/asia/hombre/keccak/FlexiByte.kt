/*
 * Wraps a Byte with a bit index and delegates every Number conversion and comparison to that byte;
 * fromString builds one from binary text.
 */
package asia.hombre.keccak

class FlexiByte(private val byte: Byte, val bitIndex: Int) : Number(), Comparable<Byte> {

    override fun toByte(): Byte = byte
    override fun toDouble(): Double = byte.toDouble()
    override fun toFloat(): Float = byte.toFloat()
    override fun toInt(): Int = byte.toInt()
    override fun toLong(): Long = byte.toLong()
    override fun toShort(): Short = byte.toShort()
    override operator fun compareTo(other: Byte): Int = byte.compareTo(other)

    companion object {
        /**
         * Parses a string of binary digits, most significant bit first.
         * Any character other than '1' counts as a zero bit.
         */
        @JvmStatic
        fun fromString(string: String): FlexiByte {
            val s = string.trim()
            require(s.length <= 8) { "A Byte can only have 8 binary values. Trimmed Length: ${s.length}" }
            // Position of the last character; empty text gives -1, which skips the loop and yields
            // zero with bitIndex -1.
            val index = s.length.coerceAtMost(8) - 1
            var result: Byte = 0
            for (i in 0..index) {
                // The last character becomes bit 0, so "101" sets bits 0 and 2, giving 5.
                val bit = if (s[index - i] == '1') 1 else 0
                // Eight digits that start with '1' turn negative, so "10000000" gives -128.
                result = (result.toInt() or (bit shl i)).toByte()
            }
            return FlexiByte(result, index)
        }
    }
}
