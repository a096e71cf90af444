package com.ellerel.dicom;

/**
 * Unchecked failure of a DICOM network job (echo, find, store) or of its settings.
 */
public class DicomToolServiceException extends RuntimeException {

    public DicomToolServiceException(String message) {
        super(message);
    }

    public DicomToolServiceException(Throwable cause) {
        super(cause);
    }

    public DicomToolServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
