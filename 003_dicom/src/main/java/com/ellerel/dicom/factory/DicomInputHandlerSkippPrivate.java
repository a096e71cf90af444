/*
 * A dcm4che input handler that skips the value bytes of private elements, those with an odd group,
 * and of all fragments. Every other element and sequence is read by the stream's own default
 * handling. readDataTillPixelSkipPrivate installs it, so the loaded attributes contain no private
 * elements.
 */
package com.ellerel.dicom.factory;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

public class DicomInputHandlerSkippPrivate implements DicomInputHandler {

    @Override
    public void readValue(DicomInputStream dis, Attributes dataset) throws IOException {
        // The private check uses the tag alone, so a private element is skipped whatever its VR.
        if (BaseAttributes.isPrivateTag(dis.tag())) {
            dis.skipFully(dis.length());
        } else {
            dis.readValue(dis, dataset);
        }
    }

    @Override
    public void readValue(DicomInputStream dis, Sequence sequence) throws IOException {
        if (BaseAttributes.isPrivateTag(dis.tag())) {
            dis.skipFully(dis.length());
        } else {
            dis.readValue(dis, sequence);
        }
    }

    /**
     * Fragments are skipped even for non-private tags, so no encapsulated values are stored.
     */
    @Override
    public void readValue(DicomInputStream dis, Fragments fragments) throws IOException {
        dis.skipFully(dis.length());
    }

    @Override
    public void startDataset(DicomInputStream dis) throws IOException {
    }

    @Override
    public void endDataset(DicomInputStream dis) throws IOException {
    }
}
