/*
 * Treats two byte arrays as one indexed sequence, reading and writing through to whichever array
 * holds each combined index.
 */
package asia.hombre.keccak.internal

class SplitByteArray(var a: ByteArray, var b: ByteArray) {
    val size: Int = a.size + b.size
    val lastIndex: Int = a.size + b.lastIndex

    operator fun get(index: Int): Byte {
        // Indices below a.size go to a; for example, with a.size 4, index 6 reads b[2].
        return if(index < a.size) a[index] else b[index - a.size]
    }

    operator fun set(index: Int, element: Byte) {
        if(index < a.size) {
            a[index] = element
        } else b[index - a.size] = element
    }
}
