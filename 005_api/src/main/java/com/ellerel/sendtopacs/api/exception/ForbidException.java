package com.ellerel.sendtopacs.api.exception;

/**
 * The request is not allowed; the app answers it with 403.
 */
public class ForbidException extends RuntimeException {

    public ForbidException(String message) {
        super(message);
    }
}
