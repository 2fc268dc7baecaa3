/*
 * Encodes a string as UTF-8 bytes; no instances can be made.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

final class StringBytes {

    private StringBytes() {
    }

    static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
