package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.ServiceUtils;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.types.AcceptDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings for the receiving side: a host and port, a list of AcceptDevice entries and a
 * destination directory, plus the local identity from BaseConfig. Setters for host, port and
 * directory validate and throw DicomToolServiceException on a bad value; the device list is
 * created lazily and handed out as a live list.
 */
public class ReceiverConfig extends BaseConfig {

    /**
     * Defaults to the IPv4 loopback address; setHost refuses empty values, so this cannot be
     * blanked afterwards.
     */
    private String host = "127.0.0.1";
    /**
     * Starts at 0, a value setPort itself would refuse, so 0 here means the port was never set.
     */
    private int port;
    private List<AcceptDevice> acceptDevices;
    private File destinationDirectory;

    public String getHost() {
        return ModuleUtils.getString(host);
    }

    public void setHost(String host) {
        if (ModuleUtils.isEmpty(host)) {
            throw new DicomToolServiceException("Invalid Host: value='" + host + "'");
        }
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // The range is checked on the decimal string via VRs.validShortUnsigned, and 0 or a
        // negative value is refused before that.
        if (port <= 0 || !VRs.validShortUnsigned(Integer.toString(port))) {
            throw new DicomToolServiceException("Invalid remote port: value='" + port + "'");
        }
        this.port = port;
    }

    public List<AcceptDevice> getAcceptDevices() {
        // The first call creates and stores an empty list and returns the field itself, so callers
        // add devices by changing it in place; after setAcceptDevices(null) the next call creates
        // a fresh empty list.
        if (acceptDevices == null) {
            acceptDevices = new ArrayList<>();
        }
        return acceptDevices;
    }

    public void setAcceptDevices(List<AcceptDevice> acceptDevices) {
        this.acceptDevices = acceptDevices;
    }

    public File getDestinationDirectory() {
        return destinationDirectory;
    }

    public void setDestinationDirectory(File destinationDirectory) {
        // The existence test is delegated to ServiceUtils.directoryExist; a rejected directory
        // leaves the previously stored one unchanged.
        if (!ServiceUtils.directoryExist(destinationDirectory)) {
            throw new DicomToolServiceException("Directory do not exist:" + destinationDirectory);
        }
        this.destinationDirectory = destinationDirectory;
    }

    @Override
    public String toString() {
        // acceptDevices is printed as the raw field, so it shows null if the getter was never
        // called.
        return "{host='" + host + "', port=" + port + ", acceptDevices=" + acceptDevices
                + ", destinationDirectory=" + destinationDirectory + ", " + super.toString() + '}';
    }

}
