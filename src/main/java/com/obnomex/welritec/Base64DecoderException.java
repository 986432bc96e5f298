package com.obnomex.welritec;

/**
 * Thrown by {@link Base64#decode(String)} for input that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
