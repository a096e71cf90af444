/*
 * Stand-in for dcm4che's org.dcm4che3.net.Device (dcm4che is not served by Maven Central).
 * Written from this project's callers.
 */
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the connections of one station and the executors its associations use: the executor runs
 * each association's reader, the scheduled executor its timeouts.
 */
public class Device {

    private final List<Connection> connections = new ArrayList<>();
    private Executor executor;
    private ScheduledExecutorService scheduledExecutor;

    /** The name is not used by this stand-in. */
    public Device(String deviceName) {
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    public void addApplicationEntity(ApplicationEntity ae) {
        ae.setDevice(this);
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    /** Unbinds every connection of the device. */
    public void unbindConnections() {
        connections.forEach(Connection::unbind);
    }

    Executor getExecutor() {
        return executor;
    }

    ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }
}
