package com.ellerel.sendtopacs.api.exception;

/**
 * A request body could not be read as the JSON the call expects.
 */
public class BadJsonException extends RuntimeException {

    public BadJsonException(String message) {
        super(message);
    }
}
