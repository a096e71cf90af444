/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRJ (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 9.3.4 (Table 9-21).
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

/**
 * The peer rejected the association (A-ASSOCIATE-RJ); the message names result, source and reason.
 */
public class AAssociateRJ extends IOException {

    private static final String[] RESULTS = {"", "rejected-permanent", "rejected-transient"};
    private static final String[][] REASONS = {
        {},
        {"", "no-reason-given", "application-context-name-not-supported", "calling-AE-title-not-recognized",
            "", "", "", "called-AE-title-not-recognized"},
        {"", "no-reason-given", "protocol-version-not-supported"},
        {"", "temporary-congestion", "local-limit-exceeded"}};
    private static final String[] SOURCES = {"", "service-user", "service-provider (ACSE)",
        "service-provider (presentation)"};

    /** Result, source and reason as the three last bytes of the A-ASSOCIATE-RJ variable field. */
    public AAssociateRJ(int result, int source, int reason) {
        super("A-ASSOCIATE-RJ[result: " + result + " - " + name(RESULTS, result)
                + ", source: " + source + " - " + name(SOURCES, source)
                + ", reason: " + reason + " - " + (source < REASONS.length ? name(REASONS[source], reason) : "") + "]");
    }

    private static String name(String[] names, int i) {
        return i < names.length ? names[i] : "";
    }
}
