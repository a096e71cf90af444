/*
 * Periodically asks the license server for fresh license data and applies it, falling back to
 * reloading a changed license file. After an update it restarts dependent runners and notifies
 * change listeners. The Monitor runs one onlineCheck synchronously on its first start. A thread
 * then repeats the check every getOnlineRepeat units of the hours field until the repeat drops to
 * zero, a sleep fails, or the license data reports it is no longer online.
 */
package com.ellerel.license.runners;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.server.LicenseRequest;
import com.ellerel.license.service.License;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.types.LicenseInfoData;
import com.ellerel.license.util.CommonUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineRunner extends BasicRunner {
    private static final Logger LOG = LoggerFactory.getLogger(OnlineRunner.class);
    /**
     * Milliseconds per repeat unit, an hour by default; setHours changes it, e.g. 1000 makes the
     * repeat count seconds. It is atomic because the monitor thread reads it while other threads
     * may set it.
     */
    private final AtomicLong hours = new AtomicLong(3600000);

    public OnlineRunner(LicenseFactory factory) {
        super(factory);
        monitor = new Monitor(getClass().getName(), new ActionRunner() {
            @Override
            public void firstTimeStart() {
                onlineCheck();
            }

            @Override
            public void run() {
                LOG.info("License online update monitor start");
                while (!Thread.interrupted() && getOnlineRepeat() > 0) {
                    long onlineRepeat = getRepeat();
                    LOG.debug("License online update every {} hour", onlineRepeat);
                    // With a repeat of 24 and the default unit, this sleeps 24 * 3600000 =
                    // 86400000 ms.
                    if (!CommonUtils.sleep(onlineRepeat * hours.get())) {
                        break;
                    }
                    // A false result, meaning the license data is no longer online, ends the
                    // thread.
                    if (!onlineCheck()) {
                        break;
                    }
                }
                LOG.info("License online update monitor end");
            }

            @Override
            public long getRepeat() {
                return getOnlineRepeat();
            }

            @Override
            public boolean allowStart() {
                return enabled();
            }
        });
    }

    public void setHours(long hours) {
        this.hours.set(hours);
    }

    @Override
    public boolean enabled() {
        return getConfig().runPeriodicOnline() && getOnlineRepeat() > 0;
    }

    public long getOnlineRepeat() {
        return getLicense().getOnlineRepeat();
    }

    public boolean onlineCheck() {
        boolean licenseUpdated = false;
        License license = getLicense();
        LicenseInfoData oldData = LicenseService.getInfo(getFactory());

        try {
            String xmlData = LicenseRequest.onlineCheck(license);
            // Server data is applied only when it is non-empty and the hash of its trimmed text
            // differs from the stored XML hash, so an unchanged reply causes no restart.
            if (!xmlData.isEmpty() && !license.getXmlHash().equals(license.getHash(xmlData.trim()))) {
                licenseUpdated = true;
                license.updateLicenseData(xmlData);
            } else if (license.fileChanged()) {
                licenseUpdated = true;
                license.loadLicense();
            }
        } catch (Exception e) {
            LOG.trace("Ignore online check error", e);
        }

        if (licenseUpdated) {
            // The online runner is left out of the restart, since this check may be running on
            // that runner's own thread.
            LicenseException e = restartAll(this, false, true);
            if (e != null) {
                LOG.error("Instance restart error", e);
                // A failed restart is reported to the server together with the license data before
                // listeners are notified.
                LicenseRequest.sendErrorMessage(e.getMessage(), license, license.getData());
                getChanges().runOnChangesUpdate(LicenseService.getInfo(getFactory()));
            } else {
                getChanges().runOnChangesUpdate(oldData);
            }
        }

        // The monitor loop uses this return value and stops once it is false.
        return license.getData().isOnline();
    }
}
