/*
 * Carries the connection details for a C-ECHO check: the local and remote AE titles, the remote
 * host and the remote port. The strings go through Common.getString on read, and the port is a
 * plain int.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * Echo service data class containing connection information for C-ECHO operations
 */
public class EchoServiceData {
    
    private String localAet;
    
    private String remoteAet;
    
    private String remoteHost;
    
    /**
     * Defaults to 0 when never set; the setter takes any int without a range check.
     */
    private int remotePort;

    public String getLocalAet() {
        return Common.getString(localAet);
    }

    public String getRemoteAet() {
        return Common.getString(remoteAet);
    }

    public String getRemoteHost() {
        return Common.getString(remoteHost);
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setLocalAet(String localAet) {
        this.localAet = localAet;
    }

    public void setRemoteAet(String remoteAet) {
        this.remoteAet = remoteAet;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Reads all values through the getters, so the three strings appear as Common.getString
     * returns them.
     */
    @Override
    public String toString() {
        return "EchoServiceData(" +
               "localAet=" + getLocalAet() + 
               ", remoteAet=" + getRemoteAet() + 
               ", remoteHost=" + getRemoteHost() + 
               ", remotePort=" + getRemotePort() + 
               ")";
    }
}
