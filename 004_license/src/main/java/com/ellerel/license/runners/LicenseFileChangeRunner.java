/*
 * Polls the license file on a configured period in seconds. When the file has changed, it reloads
 * it, restarts the instance and the statistic, online and validation runners, and notifies change
 * listeners. The Monitor thread built in the constructor loops over checkLicense until it is
 * interrupted, the runner is disabled, or a sleep returns false. A configured period of zero or
 * less disables the runner, so Monitor.start never launches the thread.
 */
package com.ellerel.license.runners;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.service.License;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.types.LicenseInfoData;
import com.ellerel.license.util.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFileChangeRunner extends BasicRunner {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseFileChangeRunner.class);

    public LicenseFileChangeRunner(LicenseFactory factory) {
        super(factory);
        monitor = new Monitor(getClass().getName(), new ActionRunner() {
            @Override
            public void run() {
                LOG.info("License file monitor start, check every {}s", getRepeat());
                // The period is re-read on each pass and converted from seconds to milliseconds,
                // e.g. 30 gives a 30000 ms sleep. Because enabled is also re-checked, setting the
                // config to zero ends the loop after the current sleep.
                while (!Thread.interrupted() && enabled() && CommonUtils.sleep(getRepeat() * 1000)) {
                    checkLicense();
                }
                LOG.info("License file monitor end");
            }

            @Override
            public long getRepeat() {
                return CommonUtils.getPositive(getConfig().getLicenseFileCheckEverySeconds());
            }

            @Override
            public boolean allowStart() {
                return enabled();
            }
        });
    }

    @Override
    public boolean enabled() {
        return getConfig().getLicenseFileCheckEverySeconds() > 0;
    }

    public void checkLicense() {
        License license = getLicense();
        // Info is captured before any reload, so the listeners below can be given the state as it
        // was before the change.
        LicenseInfoData oldData = LicenseService.getInfo(getFactory());
        boolean licenseUpdated = false;

        try {
            if (license.fileChanged()) {
                // The flag is set before loadLicense, so a reload that throws still leads to the
                // restart and notification below.
                licenseUpdated = true;
                LOG.debug("License changed");
                license.loadLicense();
            }
        } catch (LicenseException e) {
            LOG.trace("Ignore license reload error", e);
        }

        if (licenseUpdated) {
            LicenseException e = restartAll(this, true, true);
            if (e != null) {
                LOG.error("Instance restart error", e);
                // After a failed restart, listeners are passed the current info rather than the
                // info saved before the reload.
                getChanges().runOnChangesUpdate(LicenseService.getInfo(getFactory()));
            } else {
                getChanges().runOnChangesUpdate(oldData);
            }
        }
    }
}
