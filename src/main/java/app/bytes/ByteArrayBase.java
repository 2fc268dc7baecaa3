package app.bytes;

/**
 * Holds a byte array; subclasses may give other bytes in its place.
 */
abstract class ByteArrayBase {

    private final byte[] bytes;

    ByteArrayBase(byte[] bytes) {
        this.bytes = bytes;
    }

    protected byte[] getBytes() {
        return bytes;
    }
}
