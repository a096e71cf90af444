package com.ellerel.license.service;

import com.ellerel.license.changes.LicenseChangesManager;
import com.ellerel.license.instance.LicenseInstance;
import com.ellerel.license.modules.LicenseModules;
import com.ellerel.license.runners.LicenseFileChangeRunner;
import com.ellerel.license.runners.OnlineRunner;
import com.ellerel.license.runners.StatisticRunner;
import com.ellerel.license.runners.ValidationRunner;

/**
 * Access to the licensing components of one LicenseFactory.
 */
public interface CommonData {

    LicenseFactory getFactory();

    License getLicense();

    LicenseConfiguration getConfig();

    LicenseModules getLicenseModules();

    LicenseChangesManager getChanges();

    LicenseInstance getInstance();

    StatisticRunner getStatisticRunner();

    ValidationRunner getValidationRunner();

    OnlineRunner getOnlineRunner();

    LicenseFileChangeRunner getFileChangeRunner();
}
