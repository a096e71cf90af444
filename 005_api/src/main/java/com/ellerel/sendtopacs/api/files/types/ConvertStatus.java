package com.ellerel.sendtopacs.api.files.types;

/**
 * Outcome of converting one file.
 */
public enum ConvertStatus {
    CONVERT_SUCCESS,
    CONVERT_FAILED,
    CONVERT_SKIP
}
