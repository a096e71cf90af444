/*
 * Describes the remote end of a connection: its host, port and AE title, an optional local host,
 * and an optional proxy host and port, on top of the local identity from BaseConfig. Most setters
 * validate before storing and throw DicomToolServiceException on a bad value, leaving the old
 * value untouched; only setProxyHost stores whatever it is given.
 */
package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.VRs;

public class ConnectionConfig extends BaseConfig {

    private String remoteHost;
    private String localHost;
    private String remoteAET;
    private String proxyHost;
    /**
     * Starts at 0, which setProxyPort also accepts, unlike the remote port.
     */
    private int proxyPort;
    /**
     * Defaults to 104, the port the DICOM standard reserves for its services, so a caller that
     * never sets it still has a usable value.
     */
    private int remotePort = 104;

    public String getLocalHost() {
        return ModuleUtils.getString(this.localHost);
    }

    public void setLocalHost(String localHost) {
        // Null is allowed and clears the local host; only a non-null value that
        // ModuleUtils.isEmpty reports as empty is refused.
        if (localHost != null && ModuleUtils.isEmpty(localHost)) {
            throw new DicomToolServiceException("Invalid local Host: value='" + localHost + "'");
        }
        this.localHost = localHost;
    }

    public String getRemoteAET() {
        return ModuleUtils.getString(remoteAET);
    }

    public void setRemoteAET(String remoteAET) {
        // Null skips the AE check, so the remote AE title may stay unset; BaseConfig.setLocalAET
        // has no such exemption.
        if (remoteAET != null && !VRs.validVrAE(remoteAET)) {
            throw new DicomToolServiceException("Invalid remote AET: VR.AE, value='" + remoteAET + "'");
        }

        this.remoteAET = remoteAET;
    }

    public String getRemoteHost() {
        return ModuleUtils.getString(remoteHost);
    }

    public void setRemoteHost(String remoteHost) {
        // No null exemption here, so once set the remote host cannot be cleared through this
        // setter.
        if (ModuleUtils.isEmpty(remoteHost)) {
            throw new DicomToolServiceException("Invalid remote Host: value='" + remoteHost + "'");
        }
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        // The upper range is checked on the decimal text via VRs.validShortUnsigned, so 104 is
        // passed as "104"; the explicit test also rejects 0, which setProxyPort lets through.
        if (remotePort <= 0 || !VRs.validShortUnsigned(Integer.toString(remotePort))) {
            throw new DicomToolServiceException("Invalid remote port: value='" + remotePort + "'");
        }
        this.remotePort = remotePort;
    }

    public String getProxyHost() {
        return ModuleUtils.getString(proxyHost);
    }

    public void setProxyHost(String proxyHost) {
        // The only setter here without validation: any value, null included, is stored.
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        // Same text-based range check as the remote port, but the sign test is < 0, so 0 is
        // accepted.
        if (proxyPort < 0 || !VRs.validShortUnsigned(Integer.toString(proxyPort))) {
            throw new DicomToolServiceException("Invalid Proxy port: value='" + proxyPort + "'");
        }
        this.proxyPort = proxyPort;
    }

    @Override
    public String toString() {
        return "{localHost='" + localHost + "', remoteAET='" + remoteAET + "', remoteHost='" + remoteHost + "', proxyHost='" + proxyHost + "', proxyPort=" + proxyPort
                + ", remotePort=" + remotePort + ", " + super.toString() + '}';
    }

}
