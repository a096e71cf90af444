// Stands in for dcm4che's org.dcm4che3.io.DicomInputHandler (dcm4che is not served by Maven
// Central). Written from the project's callers.
package org.dcm4che3.io;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;

/**
 * Receives each parsed header from a DicomInputStream, with tag(), vr() and length() of the
 * stream set. An implementation either reads the value (dis.readValue(dis, ...)) or skips it
 * (dis.skipFully(dis.length()), which also works for undefined length -1).
 */
public interface DicomInputHandler {

    /** A data element of the data set or item being read. */
    void readValue(DicomInputStream dis, Attributes attrs) throws IOException;

    /** An item of a sequence. */
    void readValue(DicomInputStream dis, Sequence seq) throws IOException;

    /** An item (offset table or fragment) of encapsulated pixel data. */
    void readValue(DicomInputStream dis, Fragments frags) throws IOException;

    void startDataset(DicomInputStream dis) throws IOException;

    void endDataset(DicomInputStream dis) throws IOException;
}
