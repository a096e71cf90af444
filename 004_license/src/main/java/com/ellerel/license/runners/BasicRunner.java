/*
 * Base for the license background runners: a subclass installs a Monitor in its constructor, and
 * start, restart, isActive and close forward to it, doing nothing while it is null. The static
 * helpers restart the license instance and then the runners held by a CommonData.
 */
package com.ellerel.license.runners;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.service.CommonData;
import com.ellerel.license.service.CommonDataImpl;
import com.ellerel.license.service.LicenseFactory;

public class BasicRunner extends CommonDataImpl {
    protected Monitor monitor;

    public BasicRunner(LicenseFactory factory) {
        super(factory);
    }

    /**
     * The base is never enabled; every subclass shown here overrides this with its own config and
     * license checks.
     */
    public boolean enabled() {
        return false;
    }

    public void start() {
        if (monitor != null) {
            monitor.start();
        }
    }

    public void restart() {
        if (monitor != null) {
            monitor.restart();
        }
    }

    public boolean isActive() {
        return monitor != null && monitor.isActive();
    }

    public void close() {
        if (monitor != null) {
            monitor.close();
        }
    }

    /**
     * Runners are restarted whether or not the instance restart throws, so they pick up the new
     * license either way. A failure comes back as a LicenseException wrapping the cause; success
     * returns null.
     */
    public static LicenseException restartAll(CommonData data, boolean online, boolean validation) {
        try {
            data.getInstance().restart();
        } catch (Exception e) {
            restartRunners(data, online, validation);
            return new LicenseException(e.getMessage(), e);
        }
        restartRunners(data, online, validation);
        return null;
    }

    public static void restartRunners(CommonData data, boolean online, boolean validation) {
        // The statistic runner is always restarted, while the flags can leave out the online or
        // validation runner; OnlineRunner and ValidationRunner each pass false for their own.
        data.getStatisticRunner().restart();
        if (online) {
            data.getOnlineRunner().restart();
        }
        if (validation) {
            data.getValidationRunner().restart();
        }
    }
}
