package com.ellerel.license.instance.lock;

import com.ellerel.license.instance.types.InstanceData;

import java.util.function.Supplier;

/**
 * Keeps the number of running instances of one license within its limit.
 */
public interface InstanceLock {

    /**
     * The handler reloads the license and returns the new instance data.
     */
    void setLicenseReloadHandler(Supplier<InstanceData> reloadExec);

    boolean lock(InstanceData infoData);

    /**
     * Updates a held lock with new data, locking again when needed.
     */
    boolean reLock(InstanceData infoData);

    void unlock();

    void close();

    boolean isLocked();

    /**
     * Number of holders of this lock, 0 when not locked.
     */
    int getCount();

    boolean isLockedLicense();
}
