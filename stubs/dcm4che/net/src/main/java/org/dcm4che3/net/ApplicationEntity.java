/*
 * Stand-in for dcm4che's org.dcm4che3.net.ApplicationEntity (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 (association establishment).
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQ;

/**
 * A local AE title that requests associations over its connections.
 */
public class ApplicationEntity {

    private final String aeTitle;
    private final List<Connection> connections = new ArrayList<>();
    private Device device;

    public ApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    void setDevice(Device device) {
        this.device = device;
    }

    Device getDevice() {
        return device;
    }

    /**
     * Opens the transport connection and negotiates the association with this AE title as the
     * calling AE.
     *
     * @return the established association (Sta6)
     * @throws org.dcm4che3.net.pdu.AAssociateRJ when the peer rejects it
     * @throws org.dcm4che3.net.pdu.AAbort when the peer aborts it
     */
    public Association connect(Connection local, Connection remote, AAssociateRQ rq) throws IOException {
        if (device == null || device.getExecutor() == null) {
            throw new IllegalStateException("AE " + aeTitle + " needs a device with an executor");
        }
        if (!connections.contains(local)) {
            throw new IllegalArgumentException(local + " is not a connection of AE " + aeTitle);
        }
        rq.setCallingAET(aeTitle);
        Socket sock = local.connect(remote);
        Association as = new Association(this, local, sock, rq);
        as.negotiate();
        device.getExecutor().execute(as::readLoop);
        return as;
    }
}
