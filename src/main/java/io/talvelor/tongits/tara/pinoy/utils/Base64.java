/*
 * Decodes with Android's decoder in URL-safe mode and turns its unchecked IllegalArgumentException
 * into a checked Base64DecoderException, so callers must handle bad input.
 */
package io.talvelor.tongits.tara.pinoy.utils;

/**
 * Web-safe Base64 (RFC 4648 section 5, padding optional), as in the segments of a JWT.
 */
public final class Base64 {
    private Base64() {}

    public static byte[] decodeWebSafe(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
