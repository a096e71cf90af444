/*
 * Exposes the license and module state inherited from LicenseFactory through the service
 * interface. The constructor loads the license at once, and `start`/`close` then drive the
 * instance check and four background runners in a fixed order. Activation, reload and the demo
 * switch all follow the same path: snapshot the current info, change the license, restart every
 * runner through `BasicRunner.restartAll`, and pass the old snapshot to the change tracker.
 * `checkConnectionCount` runs instance validation first, then the demo and connection-limit rules,
 * and reports a violation by throwing `LicenseException`.
 */
package com.ellerel.license.service;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.Modules;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.runners.BasicRunner;
import com.ellerel.license.server.LicenseRequest;
import com.ellerel.license.service.types.DistributorData;
import com.ellerel.license.service.types.EndUserData;
import com.ellerel.license.service.types.LicenseInfoData;
import com.ellerel.license.util.CommonUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService extends LicenseFactory implements LicenseServiceInterface {
    private static final String PLEASE_WAIT_FEW_MINUTES_AND_TRY_AGAIN = "Please wait few minutes and try again";

    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);

    public LicenseService(LicenseConfiguration config) {
        super(config);
        load();
    }

    /**
     * Any failure here is logged and swallowed, so construction always completes and later calls
     * see whatever data the license object holds.
     */
    private void load() {
        try {
            var lic = getLicense();
            lic.loadLicense();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        getInstance().start();
        getValidationRunner().start();
        getOnlineRunner().start();
        getStatisticRunner().start();
        getFileChangeRunner().start();
    }

    @Override
    public void close() {
        // The runners are closed in the same order `start` opened them, and then the change
        // tracker is closed, which `start` never opened.
        getInstance().close();
        getValidationRunner().close();
        getOnlineRunner().close();
        getStatisticRunner().close();
        getFileChangeRunner().close();
        getChanges().close();
    }

    @Override
    public void checkConnectionCount(long count) {
        var data = getLicense().getData();

        // check instance validation
        getInstance().allows();

        // For a demo license only one connection is admitted: count 1 passes, while count 2 makes
        // `clientConnected` true and throws.
        checkDemoAlreadyConnected(data.isDemo(), count > 1);
        checkMaxConnectionReached(data.isUnlimitedMaxConnections(), data.getMaxConnection(), count);
    }

    public static void checkDemoAlreadyConnected(boolean demo, boolean clientConnected) {
        if (demo && clientConnected) {
            LOG.error("License is DEMO and one user already connected");
            throw new LicenseException("License is DEMO and 1 user already connected. " + PLEASE_WAIT_FEW_MINUTES_AND_TRY_AGAIN);
        }
    }

    public static void checkMaxConnectionReached(boolean unlimited, long maxConnection, long connected) {
        // The limit is inclusive. With maxConnection 5, connected 5 passes and 6 throws; at 0xFFFF
        // or above, `unlimited` skips the check.
        if (!unlimited && connected > maxConnection) {
            LOG.error("Already connected users:{}", maxConnection);
            throw new LicenseException("License connections " + maxConnection + " exceeded.\n" + PLEASE_WAIT_FEW_MINUTES_AND_TRY_AGAIN);
        }
    }

    @Override
    public synchronized void activateLicense(String serial) {
        LOG.info("License activation");

        // The snapshot is taken before the server call so that change listeners can compare the
        // before and after states.
        var oldData = getInfo(this);

        var lic = getLicense();
        var xmlData = LicenseRequest.activateLicense(serial, lic);

        try {
            lic.updateLicenseData(xmlData);
        } catch (LicenseException e) {
            // `false` suppresses any runner-restart error, so the caller receives the original
            // `LicenseException` instead.
            updateLicenseMonitoring(false, oldData);
            throw e;
        }

        // On success `true` is passed, so an error raised while restarting the runners reaches the
        // caller.
        updateLicenseMonitoring(true, oldData);
    }

    @Override
    public synchronized void reloadLicense() {
        var oldData = getInfo(this);

        LOG.info("Reload license data");

        try {
            getLicense().loadLicense();
        } catch (LicenseException e) {
            updateLicenseMonitoring(false, oldData);
            throw e;
        }

        updateLicenseMonitoring(true, oldData);
    }

    /**
     * `restartAll` returns an exception or null rather than throwing. Listeners are notified with
     * the old snapshot before that error is rethrown, so they run even when the restart failed.
     */
    private void updateLicenseMonitoring(boolean withError, LicenseInfoData oldData) {
        var e = BasicRunner.restartAll(this, true, true);

        getChanges().runOnChangesUpdate(oldData);
        if (e != null && withError) {
            throw e;
        }
    }

    @Override
    public boolean isDemo() {
        return getLicense().getData().isDemo();
    }

    @Override
    public void setDemo() {
        var oldData = getInfo(this);
        var license = getLicense();

        license.setDemo();

        // `false` is passed, so restart errors never reach the caller of `setDemo`.
        updateLicenseMonitoring(false, oldData);
    }

    @Override
    public long getMaxConnection() {
        return getLicense().getData().getMaxConnection();
    }

    @Override
    public LicenseInfoData getInfo() {
        return getInfo(this);
    }

    /**
     * The method is static so that any factory can be snapshotted. Each call builds a new object:
     * distributor and end user are mapped into service types, and integer flags come through as
     * booleans.
     */
    public static LicenseInfoData getInfo(LicenseFactory factory) {
        var license = factory.getLicense();
        var data = license.getData();
        var res = new LicenseInfoData();

        res.setDemo(data.isDemo());
        res.setDistributor(CommonUtils.mapData(data.getDistributor(), DistributorData.class));
        res.setEndUser(CommonUtils.mapData(data.getEndUser(), EndUserData.class));
        res.setDocker(data.isDocker());
        res.setMaxConnection(data.getMaxConnection());
        res.setMaxConnectionName(data.getMaxConnectionName());
        res.setOnline(data.isOnline());
        res.setRebranded(data.isRebranded());
        res.setUsedAsModule(data.isUsedAsModule());
        res.setSerial(data.getSerial());
        res.setSoftware(license.getSoftware());
        res.setReleaseDate(license.getReleaseDate());
        res.setVersion(license.getVersion());
        res.setValidTo(data.getValidTo());
        res.setUpdateTo(data.getUpdateTo());
        res.setHost(data.getHost());
        res.setProductID(data.getProductID());
        res.setLicenseId(license.getLicenseId());

        var modules = factory.getLicenseModules();

        res.setModuleNameList(modules.getNameList());
        res.setModuleNames(modules.getNames());
        res.setModules(modules.getModulesData());

        return res;
    }

    @Override
    public List<BaseModuleData> getModules() {
        return getLicenseModules().getModulesData();
    }

    @Override
    public List<String> getModulesNames() {
        return getLicenseModules().getNameList();
    }

    @Override
    public BaseModuleData getModule(Modules module) {
        return getLicenseModules().getModule(module).getData();
    }

    @Override
    public boolean hasModule(Modules module) {
        return getLicenseModules().enabled(module);
    }

}
