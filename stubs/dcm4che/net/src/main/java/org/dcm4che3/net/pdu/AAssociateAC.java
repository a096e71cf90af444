/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateAC (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 9.3.3.
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

/**
 * A-ASSOCIATE-AC: one result per proposed presentation context.
 */
public class AAssociateAC extends AAssociateRQAC {

    /** Parses the variable field of a received A-ASSOCIATE-AC PDU. */
    public static AAssociateAC read(byte[] body) throws IOException {
        AAssociateAC ac = new AAssociateAC();
        ac.parse(body);
        return ac;
    }
}
