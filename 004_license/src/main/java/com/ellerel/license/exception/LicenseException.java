package com.ellerel.license.exception;

/**
 * Unchecked licensing failure. The message is the one shown to the user.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
