/*
 * Gives access to the licence services through the CommonData interface by forwarding every getter
 * to the LicenseFactory passed in at construction. No result is cached, so each call returns
 * whatever the factory holds at that moment.
 */
package com.ellerel.license.service;

import com.ellerel.license.changes.LicenseChangesManager;
import com.ellerel.license.instance.LicenseInstance;
import com.ellerel.license.modules.LicenseModules;
import com.ellerel.license.runners.LicenseFileChangeRunner;
import com.ellerel.license.runners.OnlineRunner;
import com.ellerel.license.runners.StatisticRunner;
import com.ellerel.license.runners.ValidationRunner;

public class CommonDataImpl implements CommonData {

    /**
     * The only state in this class; it is fixed at construction and used by every getter.
     */
    final private LicenseFactory factory;

    /**
     * The factory is stored as given. A null factory is not rejected here and would fail with a
     * NullPointerException on the first getter call.
     */
    public CommonDataImpl(LicenseFactory factory) {
        this.factory = factory;
    }

    @Override
    public LicenseFactory getFactory() {
        return factory;
    }

    @Override
    public License getLicense() {
        return factory.getLicense();
    }

    @Override
    public LicenseConfiguration getConfig() {
        return factory.getConfig();
    }

    @Override
    public LicenseModules getLicenseModules() {
        return factory.getLicenseModules();

    }

    @Override
    public LicenseChangesManager getChanges() {
        return factory.getChanges();
    }

    @Override
    public LicenseInstance getInstance() {
        return factory.getInstance();
    }

    @Override
    public StatisticRunner getStatisticRunner() {
        return factory.getStatisticRunner();
    }

    @Override
    public ValidationRunner getValidationRunner() {
        return factory.getValidationRunner();
    }

    @Override
    public OnlineRunner getOnlineRunner() {
        return factory.getOnlineRunner();
    }

    @Override
    public LicenseFileChangeRunner getFileChangeRunner() {
        return factory.getFileChangeRunner();
    }
}
