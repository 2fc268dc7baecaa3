/*
 * A ByteArrayBase subclass whose getBytes returns StringBytes' conversion of an empty string.
 */
package app.bytes;

final class EmptyKeyBytes extends ByteArrayBase {

    EmptyKeyBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] getBytes() {
        return StringBytes.toBytes("");
    }
}
