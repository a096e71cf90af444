/*
 * Stand-in for dcm4che's org.dcm4che3.net.State (dcm4che is not served by Maven Central).
 * Written from this project's callers and DICOM PS3.8 9.2 (Table 9-10, states of the upper layer).
 */
package org.dcm4che3.net;

/**
 * The DICOM upper layer states. This stand-in only requests associations, so it passes through
 * Sta5, Sta6, Sta7 (and Sta11 on a release collision) and ends in Sta1; Sta2 to Sta4 are the
 * other states the callers test for.
 */
public enum State {
    /** Idle: no transport connection. */
    Sta1,
    /** Transport connection open, awaiting A-ASSOCIATE-RQ PDU. */
    Sta2,
    /** Awaiting local A-ASSOCIATE response primitive. */
    Sta3,
    /** Awaiting transport connection opening to complete. */
    Sta4,
    /** Awaiting A-ASSOCIATE-AC or -RJ PDU. */
    Sta5,
    /** Association established and ready for data transfer. */
    Sta6,
    /** Awaiting A-RELEASE-RP PDU. */
    Sta7,
    /** Release collision requestor side: awaiting A-RELEASE-RP PDU. */
    Sta11
}
