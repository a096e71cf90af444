/*
 * Re-validates the license when its validity period ends, unless the license is a demo. The
 * Monitor thread sleeps until the license's validTo, then validateLicense reloads a changed file
 * or re-checks the current data. Only a LicenseException leads to restarting the instance and the
 * statistic and online runners, followed by notifying listeners with the earlier info.
 */
package com.ellerel.license.runners;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.types.LicenseInfoData;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.DateTimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationRunner extends BasicRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ValidationRunner.class);

    public ValidationRunner(LicenseFactory factory) {
        super(factory);
        monitor = new Monitor(getClass().getName(), new ActionRunner() {
            @Override
            public void run() {
                LOG.info("License validation update monitor start");
                while (!Thread.interrupted() && !isDemo()) {
                    // The sleep length comes from getRepeat, which gives the milliseconds until
                    // validTo rather than a fixed period, e.g. a validTo two hours ahead gives
                    // 7200000 ms. It is recomputed on every pass, so a reloaded license moves the
                    // next check.
                    long lastValidationMillis = getRepeat();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("License validation next update after {}", DateTimeUtils.millisToReadableString(lastValidationMillis));
                    }
                    if (!CommonUtils.sleep(lastValidationMillis)) {
                        break;
                    }
                    validateLicense();
                }
                LOG.info("License validation update monitor end");
            }

            @Override
            public long getRepeat() {
                if (isDemo()) {
                    // For a demo license this returns zero, which makes Monitor.start skip
                    // launching the thread.
                    return 0;
                }
                return CommonUtils.getPositive(DateTimeUtils.millisFromNow(getLicense().getData().getValidTo()));
            }

            @Override
            public boolean allowStart() {
                return enabled();
            }
        });
    }

    @Override
    public boolean enabled() {
        return getConfig().runPeriodicValidation() && !isDemo();
    }

    private boolean isDemo() {
        return getLicense().getData().isDemo();
    }

    public void validateLicense() {
        // Info is captured before validation, so listeners are given the state as it was before
        // any reload.
        LicenseInfoData oldData = LicenseService.getInfo(getFactory());
        try {
            LOG.debug("License run validation");
            if (getLicense().fileChanged()) {
                getLicense().loadLicense();
            } else {
                getLicense().validateLicenseData();
            }
        } catch (LicenseException e) {
            LOG.trace("Ignore license validation error", e);
            // This runner's own monitor is left out of the restart, while the online runner is
            // included.
            LicenseException ee = restartAll(this, true, false);
            if (ee != null) {
                LOG.error("Failed restart instance", ee);
            }
            // Listeners are notified even when the restart failed; a validation that succeeds
            // notifies no one.
            getChanges().runOnChangesUpdate(oldData);
        }
    }
}
