/*
 * Stand-in for dcm4che's org.dcm4che3.net.Status (dcm4che is not served by Maven Central).
 * Written from this project's callers and DICOM PS3.7 C.1 (status classes).
 */
package org.dcm4che3.net;

/**
 * DIMSE status values.
 */
public final class Status {

    private Status() {
    }

    /** Pending statuses are FF00H and FF01H (PS3.7 C.1.4). */
    public static boolean isPending(int status) {
        return (status & 0xFF00) == 0xFF00;
    }
}
