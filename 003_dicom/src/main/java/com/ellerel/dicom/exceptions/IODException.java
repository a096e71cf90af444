package com.ellerel.dicom.exceptions;

/**
 * A DICOM object (IOD) could not be built, validated, read or written.
 */
public class IODException extends RuntimeException {

    public IODException(String message) {
        super(message);
    }

    public IODException(String message, Throwable cause) {
        super(message, cause);
    }
}
