/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAbort (dcm4che is not served by Maven Central).
 * Written from this project's callers and DICOM PS3.8 9.3.8 (Table 9-26).
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

/**
 * An A-ABORT, received or sent; source 0 is the service user, 2 the service provider.
 */
public class AAbort extends IOException {

    public static final int UL_SERVICE_USER = 0;
    public static final int UL_SERVICE_PROVIDER = 2;
    public static final int REASON_NOT_SPECIFIED = 0;
    public static final int UNEXPECTED_PDU = 2;

    private static final String[] REASONS = {"reason-not-specified", "unrecognized-PDU", "unexpected-PDU", "",
        "unrecognized-PDU-parameter", "unexpected-PDU-parameter", "invalid-PDU-parameter-value"};

    private final int source;
    private final int reason;

    public AAbort(int source, int reason) {
        super("A-ABORT[source: " + source + (source == UL_SERVICE_USER ? " - service-user" : " - service-provider")
                + ", reason: " + reason + (reason < REASONS.length ? " - " + REASONS[reason] : "") + "]");
        this.source = source;
        this.reason = reason;
    }

    public int getSource() {
        return source;
    }

    public int getReason() {
        return reason;
    }
}
