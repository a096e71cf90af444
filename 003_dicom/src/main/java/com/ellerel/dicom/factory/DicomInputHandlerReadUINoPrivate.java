/*
 * A dcm4che input handler that keeps only non-private elements whose VR is UI. It skips the value
 * bytes of every other element, and of all fragments, without storing them. Sequences have VR SQ,
 * so their values are skipped too. isDicom installs it to read SOP Class UID cheaply from files
 * lacking meta information. Kept values are read by handing back to the stream's own default
 * reading.
 */
package com.ellerel.dicom.factory;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

public class DicomInputHandlerReadUINoPrivate implements DicomInputHandler {

    /**
     * With implicit VR the stream reports no VR, so the standard dictionary supplies it; tags
     * unknown there are treated as not UI and skipped.
     */
    private boolean isNotUI(int tag, VR vr) {
        if (vr == null) {
            ElementDictionary dic = ElementDictionary.getStandardElementDictionary();
            vr = dic.vrOf(tag);
        }
        return !"UI".equals(vr.toString());
    }

    @Override
    public void readValue(DicomInputStream dis, Attributes dataset) throws IOException {
        if (isNotUI(dis.tag(), dis.vr()) || BaseAttributes.isPrivateTag(dis.tag())) {
            dis.skipFully(dis.length());
        } else {
            // DicomInputStream is itself a DicomInputHandler, so this runs its normal value
            // reading into dataset.
            dis.readValue(dis, dataset);
        }
    }

    @Override
    public void readValue(DicomInputStream dis, Fragments fragments) throws IOException {
        // Fragment values are always skipped, whatever their tag.
        dis.skipFully(dis.length());
    }

    @Override
    public void readValue(DicomInputStream dis, Sequence seq) throws IOException {
        if (isNotUI(dis.tag(), dis.vr()) || BaseAttributes.isPrivateTag(dis.tag())) {
            dis.skipFully(dis.length());
        } else {
            dis.readValue(dis, seq);
        }
    }

    /**
     * No work is needed at data set boundaries.
     */
    @Override
    public void endDataset(DicomInputStream dicomInputStream) throws IOException {

    }

    @Override
    public void startDataset(DicomInputStream dicomInputStream) throws IOException {

    }
}
