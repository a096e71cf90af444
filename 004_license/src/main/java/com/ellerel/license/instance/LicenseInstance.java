/*
 * Limits how many instances of the licensed software may run by holding an InstanceLock, a
 * localhost socket lock unless another lock is set. start and restart build an InstanceData
 * snapshot from the current license and lock with it. validateLock then throws LicenseException
 * unless the lock is held and its connection count stays within the license's instance count. The
 * lock may call loadLicense, which reloads the license, restarts the validation, statistic and
 * online runners and reports changes. When config turns instance locking off, start and restart do
 * nothing and valid passes; a shutdown hook closes the lock at JVM exit.
 */
package com.ellerel.license.instance;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.instance.lock.InstanceLock;
import com.ellerel.license.instance.lock.socket.SocketSingleLock;
import com.ellerel.license.instance.types.InstanceData;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.service.CommonDataImpl;
import com.ellerel.license.service.License;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.types.LicenseInfoData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInstance extends CommonDataImpl {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseInstance.class);

    /**
     * Created lazily by getInstanceLock; while null, active() reports not locked.
     */
    private InstanceLock instanceLock = null;

    public LicenseInstance(LicenseFactory factory) {
        super(factory);
        // The hook calls close so a held lock, such as a bound port, is released when the JVM
        // exits normally.
        Runtime.getRuntime().addShutdownHook(new Thread(this::close, getClass().getName() + ".addShutdownHook()"));
    }

    public InstanceLock getInstanceLock() {
        if (instanceLock == null) {
            instanceLock = new SocketSingleLock();
        }
        return instanceLock;
    }

    /**
     * If the old lock was held it is released, and start then locks the new one, still only when
     * config allows it.
     */
    public void setInstanceLock(InstanceLock newInstanceLock) {
        boolean active = active();
        unlock();
        instanceLock = newInstanceLock;
        if (active) {
            start();
        }
    }

    /**
     * instanceMaxConnection is the license's instance count; the socket lock derives its port from
     * instance and software.
     */
    public InstanceData getInfo() {
        License license = getLicense();
        InstanceData result = new InstanceData();
        result.setSoftware(license.getSoftware());
        result.setLicenseId(license.getLicenseId());
        result.setInstanceId(license.getInstanceId());
        result.setInstance(license.getData().getInstance());
        result.setInstanceMaxConnection(license.getData().getInstanceCount());
        return result;
    }

    /**
     * Calling getInstanceLock() first ensures instanceLock is non-null on the next line, and the
     * reload handler is registered before locking.
     */
    public synchronized void start() {
        if (getConfig().runInstanceLock() && !active()) {
            getInstanceLock().setLicenseReloadHandler(this::loadLicense);
            validateLock(instanceLock.lock(getInfo()));
            if (LOG.isDebugEnabled()) {
                LOG.info("Started instance lock {}, {}", getLicense().getSoftware(), MyPCData.osInfo());
            }
        }
    }

    /**
     * With the socket lock the count is 1, so a license instance count of 0 gives 1 > 0, releases
     * the lock and throws.
     */
    private synchronized void validateLock(boolean result) {
        if (result && active()) {
            int count = getLicense().getData().getInstanceCount();
            if (getInstanceLock().getCount() > count) {
                instanceLock.unlock();
                throw new LicenseException("License instance count " + count + " exceeded");
            }
        } else {
            String softwareName = getLicense().getSoftware();
            LOG.error("Can't lock instance for {}", softwareName);
            throw new LicenseException("License failed to lock " + softwareName + " instance");
        }
    }

    /**
     * Old info is captured before reloading so runOnChangesUpdate can compare against it; a reload
     * LicenseException is swallowed so the runners still restart.
     */
    private InstanceData loadLicense() {
        LicenseInfoData oldData = LicenseService.getInfo(getFactory());
        LOG.info("Reload license data");
        try {
            getLicense().loadLicense();
        } catch (LicenseException e) {
            LOG.trace("Reload license with error", e);
        }
        getValidationRunner().restart();
        getStatisticRunner().restart();
        getOnlineRunner().restart();
        getChanges().runOnChangesUpdate(oldData);
        return getInfo();
    }

    public synchronized void unlock() {
        if (active()) {
            instanceLock.unlock();
            LOG.debug("Instance unlock");
        }
    }

    /**
     * Runs from the shutdown hook too; calls the lock's close rather than unlock, and does nothing
     * unless held.
     */
    public synchronized void close() {
        if (active()) {
            instanceLock.close();
            LOG.debug("Instance closed");
        }
    }

    /**
     * Unlike start, runs whether or not the lock is held and uses reLock, which keeps the socket
     * when the derived port is unchanged.
     */
    public synchronized void restart() {
        if (getConfig().runInstanceLock()) {
            getInstanceLock().setLicenseReloadHandler(this::loadLicense);
            validateLock(instanceLock.reLock(getInfo()));
            if (LOG.isDebugEnabled()) {
                LOG.info("Updated instance lock {}, {}", getLicense().getSoftware(), MyPCData.osInfo());
            }
        }
    }

    public boolean active() {
        return (instanceLock != null && instanceLock.isLocked());
    }

    /**
     * True when config disables instance locking; otherwise only while the lock is held.
     */
    public boolean valid() {
        if (!getConfig().runInstanceLock()) {
            return true;
        }
        return active();
    }

    public void allows() {
        if (!valid()) {
            LOG.error("License instance not valid");
            throw new LicenseException("License instance not valid - please see last error");
        }
    }

    public int connected() {
        if (active()) {
            return instanceLock.getCount();
        }
        return 0;
    }
}
