/*
 * Abstracts the random source: an implementation fills the given byte array in place.
 */
package asia.hombre.kyber.interfaces;

public interface RandomProvider {
    void fillWithRandom(byte[] bytes);
}
