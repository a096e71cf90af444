/*
 * Ties a device id and a local AE title to that device's settings, stored as a BaseDeviceData. The
 * two strings go through Common.getString on read, and the device data is returned exactly as
 * stored.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.utils.Common;

/**
 * Base service device data class containing device and AET information
 */
public class BaseServiceDeviceData {
    
    private String deviceId;
    
    private String localAet;
    
    /**
     * Not created on read, unlike the lazily built fields elsewhere in this package, so it stays
     * null until setDeviceData is called.
     */
    private BaseDeviceData deviceData;

    public String getDeviceId() {
        return Common.getString(deviceId);
    }

    public String getLocalAet() {
        return Common.getString(localAet);
    }

    public BaseDeviceData getDeviceData() {
        return deviceData;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLocalAet(String localAet) {
        this.localAet = localAet;
    }

    public void setDeviceData(BaseDeviceData deviceData) {
        this.deviceData = deviceData;
    }

    /**
     * Includes deviceData through string concatenation, which prints "null" when no device data
     * has been set.
     */
    @Override
    public String toString() {
        return "BaseServiceDeviceData(" +
               "deviceId=" + getDeviceId() + 
               ", localAet=" + getLocalAet() + 
               ", deviceData=" + getDeviceData() + 
               ")";
    }
}
