// Stands in for dcm4che's org.dcm4che3.data.UID (dcm4che is not served by Maven Central).
// Only the UIDs the project and the network stand-in use, with their PS3.6 Annex A values.
package org.dcm4che3.data;

public final class UID {

    /** Verification SOP Class (C-ECHO). */
    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";

    private UID() {
    }
}
