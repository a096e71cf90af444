/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.PresentationContext (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 9.3.2.2 / 9.3.3.2.
 */
package org.dcm4che3.net.pdu;

import java.util.Arrays;

/**
 * One presentation context: in an A-ASSOCIATE-RQ an abstract syntax with the proposed transfer
 * syntaxes, in an A-ASSOCIATE-AC the result (0 acceptance ... 4 transfer-syntaxes-not-supported)
 * with the one accepted transfer syntax and no abstract syntax.
 */
public class PresentationContext {

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this(pcid, 0, abstractSyntax, transferSyntaxes);
    }

    PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getPCID() {
        return pcid;
    }

    public int getResult() {
        return result;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes;
    }

    @Override
    public String toString() {
        return "PresentationContext[id=" + pcid + ", result=" + result + ", as=" + abstractSyntax
                + ", ts=" + Arrays.toString(transferSyntaxes) + "]";
    }
}
