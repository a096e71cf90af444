/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRQ (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 9.3.2.
 */
package org.dcm4che3.net.pdu;

import java.util.Arrays;

/**
 * A-ASSOCIATE-RQ: the proposed presentation contexts, encoded by {@link #toBytes()}.
 */
public class AAssociateRQ extends AAssociateRQAC {

    /** Whether a context proposes this abstract syntax with this transfer syntax. */
    public boolean containsPresentationContextFor(String abstractSyntax, String transferSyntax) {
        for (PresentationContext pc : getPresentationContexts()) {
            if (pc.getAbstractSyntax().equals(abstractSyntax)
                    && Arrays.asList(pc.getTransferSyntaxes()).contains(transferSyntax)) {
                return true;
            }
        }
        return false;
    }
}
