package com.ellerel.sendtopacs.api.exception;

/**
 * A job step failed; the message is shown to the client.
 */
public class FailedException extends RuntimeException {

    public FailedException(String message) {
        super(message);
    }

    public FailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
