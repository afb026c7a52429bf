/*
 * A checked exception that carries only the message of the decoding failure it replaces.
 */
package io.talvelor.tongits.tara.pinoy.utils;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
