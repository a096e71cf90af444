/*
 * Immutable pair of an AE title and a host, as held in ReceiverConfig's list of accepted devices.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.factory.VRs;

public class AcceptDevice {

    private final String aeTitle;
    private final String host;

    public AcceptDevice(String aeTitle, String host) {
        // Only the AE title is checked, and the throw happens before either field is set; the host
        // is stored without checks and may be null.
        if (!VRs.validVrAE(aeTitle)) {
            throw new DicomToolServiceException("Invalid accepted device AET: VR.AE, value='" + aeTitle + "'");
        }
        this.aeTitle = aeTitle;
        this.host = host;
    }

    public String getAeTitle() {
        return aeTitle;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "AcceptDevice(aeTitle=" + this.getAeTitle() + ", host=" + this.getHost() + ")";
    }

}
