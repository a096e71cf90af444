/*
 * Unchecked exception that carries only a message string.
 */
package com.ellerel.license.exception;

public class LicenseDecoderException extends RuntimeException {

    public LicenseDecoderException(String message) {
        super(message);
    }
}
