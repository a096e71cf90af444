/*
 * Stand-in for dcm4che's org.dcm4che3.net.DataWriter (dcm4che is not served by Maven Central).
 * Written from this project's callers.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DIMSE data set, already encoded in the given transfer syntax, to the P-DATA stream.
 */
public interface DataWriter {
    void writeTo(OutputStream out, String tsuid) throws IOException;
}
