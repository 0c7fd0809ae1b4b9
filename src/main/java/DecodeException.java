/**
 * Thrown when a symbol cannot be decoded.
 */
public final class DecodeException extends Exception {
}
