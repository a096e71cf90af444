/*
 * Stand-in for dcm4che's org.dcm4che3.net.DimseRSPHandler (dcm4che is not served by Maven Central).
 * Written from this project's callers and DICOM PS3.7 9.3 (C-CANCEL).
 */
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

/**
 * Receives the responses to one DIMSE request, in order, on the association's reader thread.
 */
public class DimseRSPHandler {

    private final int msgId;
    private int pcid;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    int getMessageID() {
        return msgId;
    }

    void setPCID(int pcid) {
        this.pcid = pcid;
    }

    /**
     * Called for each response; data is empty when the response carries no data set.
     */
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        // Subclasses act on the response; the association has already restarted its timers.
    }

    /** Called when the association closes before the final response arrived. */
    void onClose(Association as) {
        // Nothing to release here; DimseRSP wakes its waiting reader.
    }

    /** Sends a C-CANCEL-RQ for this request; the peer ends it with a final response. */
    public void cancel(Association as) throws IOException {
        as.cancel(pcid, msgId);
    }
}
