/*
 * Contract for the license service: lifecycle through `start` and an exception-free `close`,
 * connection admission checks, activation, reload, the demo switch, and read access to license
 * info and modules.
 */
package com.ellerel.license.service;

import com.ellerel.license.modules.Modules;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.types.LicenseInfoData;

import java.util.List;

public interface LicenseServiceInterface extends AutoCloseable {
    void start();

    @Override
    void close();

    void checkConnectionCount(long count);

    void activateLicense(String serial);

    void reloadLicense();

    boolean isDemo();

    void setDemo();

    long getMaxConnection();

    LicenseInfoData getInfo();

    List<BaseModuleData> getModules();

    List<String> getModulesNames();

    BaseModuleData getModule(Modules module);

    boolean hasModule(Modules module);

}
