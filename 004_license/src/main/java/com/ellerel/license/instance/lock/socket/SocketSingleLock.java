package com.ellerel.license.instance.lock.socket;

import com.ellerel.license.instance.lock.InstanceLock;
import com.ellerel.license.instance.types.InstanceData;
import com.ellerel.license.util.CommonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketSingleLock implements InstanceLock {

    private static final Logger LOG = LoggerFactory.getLogger(SocketSingleLock.class);

    /**
     * Open while the lock is held; isLocked checks it for null and closed.
     */
    private ServerSocket socketServer;

    /**
     * Port of the last lock attempt, compared by reLock to decide whether new data moves the lock.
     */
    private final AtomicInteger portNumber = new AtomicInteger(0);

    private final InstanceData infoData = new InstanceData();

    @Override
    public void setLicenseReloadHandler(Supplier<InstanceData> reloadExec) {
        //not used in this implementation
    }

    @Override
    public synchronized boolean lock(InstanceData infoData) {
        // Releasing first makes every lock call rebind, even on the same port.
        if (isLocked()) {
            unlock();
        }
        this.infoData.updateInstanceData(infoData);
        portNumber.set(getPortNumber(infoData));
        try {
            // Backlog of 1 on loopback only; the bind fails if the port is already in use, which
            // makes the lock exclusive.
            socketServer = new ServerSocket(portNumber.get(), 1, InetAddress.getByName("127.0.0.1"));
            LOG.debug("Lock license on port {}", portNumber);
            return true;
        } catch (Exception e) {
            LOG.error("Fails to lock license on port {}", portNumber, e);
            return false;
        }
    }

    @Override
    public synchronized void unlock() {
        if (isLocked()) {
            try {
                socketServer.close();
                waitClose();
            } catch (IOException e) {
                LOG.trace("Failed to close socket", e);
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    @Override
    public boolean isLocked() {
        return socketServer != null && !socketServer.isClosed();
    }

    @Override
    public int getCount() {
        if (isLocked()) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isLockedLicense() {
        return isLocked();
    }

    @Override
    public boolean reLock(InstanceData infoData) {
        if (isLocked() && getPortNumber(infoData) == portNumber.get()) {
            this.infoData.updateInstanceData(infoData);
            return isLocked();
        } else {
            return lock(infoData);
        }
    }

    /**
     * A parsed instance value in 49152–65535 is used directly, e.g. 50000 gives 50000. Otherwise
     * the characters of the MD5 string of prefix, software and instance are summed onto 49152 and
     * capped at 65535, so equal data maps to the same port; null data hashes the prefix alone.
     */
    public static int getPortNumber(InstanceData infoData) {
        String instanceValue = "";
        String software = "";
        int port = 0;
        if (infoData != null) {
            instanceValue = infoData.getInstance();
            port = CommonUtils.getInt(instanceValue);
            if (port > 49151 && port < 65536) {
                return port;
            }
            software = infoData.getSoftware();
        }
        // derive a port in the dynamic range from the hash of software and instance
        String lockName = CommonUtils.getMD5("MD1" + software + instanceValue);
        port = 49152;
        for (char output : lockName.toCharArray()) {
            port += output;
        }
        return Math.min(port, 65535);
    }

    /**
     * Checks five times, sleeping one second only while the socket still reports open, so unlock
     * waits at most about five seconds.
     */
    private void waitClose() {
        for (int i = 0; i < 5; i++) {
            if (!socketServer.isClosed()) {
                CommonUtils.sleep(1000);
            }
        }
    }

}
