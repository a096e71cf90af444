/*
 * Holds the local DICOM identity shared by ConnectionConfig and ReceiverConfig: the local AE
 * title, implementation class UID and implementation version name, with timeouts inherited from
 * TimeoutConfig. Each setter checks its value through VRs and throws DicomToolServiceException
 * before storing, so a rejected value leaves the previous one in place. Getters return values
 * through ModuleUtils.getString instead of the raw fields.
 */
package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.VRs;

public class BaseConfig extends TimeoutConfig {

    private String localAET;
    private String implClassUID;
    private String implVersionName;

    public String getLocalAET() {
        return ModuleUtils.getString(localAET);
    }

    /**
     * No empty-value exemption here, unlike the two setters below: every value, null included,
     * goes through VRs.validVrAE, so that check alone decides what is accepted.
     */
    public void setLocalAET(String localAET) {
        if (!VRs.validVrAE(localAET)) {
            throw new DicomToolServiceException("Invalid local AET: VR.AE, value='" + localAET + "'");
        }
        this.localAET = localAET;
    }

    public String getImplClassUID() {
        return ModuleUtils.getString(implClassUID);
    }

    /**
     * An empty value skips the UI check and is stored as given, so the implementation UID can be
     * cleared; any other value must pass VRs.validVrUI.
     */
    public void setImplClassUID(String implClassUID) {
        if (!ModuleUtils.isEmpty(implClassUID) && !VRs.validVrUI(implClassUID)) {
            throw new DicomToolServiceException("Invalid implementation Class Uid: VR.UI, value='" + implClassUID + "'");
        }
        this.implClassUID = implClassUID;
    }

    public String getImplVersionName() {
        return ModuleUtils.getString(implVersionName);
    }

    /**
     * Same rule as setImplClassUID, applied with the SH check.
     */
    public void setImplVersionName(String implVersionName) {
        if (!ModuleUtils.isEmpty(implVersionName) && !VRs.validVrSH(implVersionName)) {
            throw new DicomToolServiceException("Invalid implementation Version: VR.SH, value='" + implVersionName + "'");
        }
        this.implVersionName = implVersionName;
    }

    @Override
    public String toString() {
        // Prints the raw fields rather than the getters, so unset values appear as null; the
        // TimeoutConfig text comes last.
        return "localAET='" + localAET + "', implClassUID='" + implClassUID + "', implVersionName='" + implVersionName + "', " + super.toString();
    }

}
