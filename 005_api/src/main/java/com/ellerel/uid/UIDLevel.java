package com.ellerel.uid;

/**
 * Level of a generated UID; the code is its UID component (1 is the study level).
 */
public enum UIDLevel {
    SERIES(2),
    IMAGE(3);

    final int code;

    UIDLevel(int code) {
        this.code = code;
    }
}
