package com.obnomex.welritec;

/**
 * Base64 decoding of store keys and signatures, with a checked exception for bad input.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 input", e);
        }
    }
}
