/*
 * Holds one shared instance of each licensing component, creates each one lazily on its first
 * request, and passes itself to the components that take it. setConfig rejects a null
 * configuration and one with an empty file path, software name, version or release date. Every
 * component has a setter for replacing it; replacing a runner closes the previous one first, while
 * the other setters just overwrite the reference.
 */
package com.ellerel.license.service;

import com.ellerel.license.changes.ChangesManager;
import com.ellerel.license.changes.LicenseChangesManager;
import com.ellerel.license.decoder.LicenseDecoder;
import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.instance.LicenseInstance;
import com.ellerel.license.instance.lock.InstanceLock;
import com.ellerel.license.modules.LicenseModules;
import com.ellerel.license.runners.LicenseFileChangeRunner;
import com.ellerel.license.runners.OnlineRunner;
import com.ellerel.license.runners.StatisticRunner;
import com.ellerel.license.runners.ValidationRunner;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.FileUtils;

/**
 * getFactory returns this object, so components built from it reach every other component through
 * the same factory.
 */
public class LicenseFactory implements CommonData {

    private LicenseConfiguration config;
    private LicenseDecoder decoder;
    private License license;
    private LicenseModules licenseModules;
    private LicenseChangesManager changes;
    private LicenseInstance instance;
    private StatisticRunner statisticRunner;
    private ValidationRunner validationRunner;
    private OnlineRunner onlineRunner;
    private LicenseFileChangeRunner fileChangeRunner;

    /**
     * Leaves config null, so setConfig must be called before getDecoder or any component that
     * reads the configuration.
     */
    public LicenseFactory() {
    }

    public LicenseFactory(LicenseConfiguration config) {
        this.setConfig(config);
    }

    @Override
    public LicenseConfiguration getConfig() {
        return config;
    }

    /**
     * Validation runs before the assignment, so an invalid configuration throws and leaves the
     * previous one in place.
     */
    public void setConfig(LicenseConfiguration config) {
        validateConfig(config);
        this.config = config;
    }

    private void validateConfig(LicenseConfiguration config) {
        if (config == null) {
            throw new LicenseException("Invalid licensing configuration");
        }
        if (FileUtils.isEmpty(config.getLicFilePath())) {
            throw new LicenseException("Empty license file path");
        }
        if (CommonUtils.isEmpty(config.getSoftware())) {
            throw new LicenseException("Empty software name");
        }
        if (CommonUtils.isEmpty(config.getVersion())) {
            throw new LicenseException("Empty software version");
        }
        if (CommonUtils.isEmpty(config.getReleaseDate())) {
            throw new LicenseException("Empty software release date");
        }
    }

    /**
     * Built from the configuration's decoder settings on the first call; a decoder given to
     * setDecoder is used instead.
     */
    public LicenseDecoder getDecoder() {
        if (decoder == null) {
            decoder = new LicenseDecoder(config.getDecoderConfig());
        }
        return decoder;
    }

    public void setDecoder(LicenseDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public LicenseFactory getFactory() {
        return this;
    }

    /**
     * Created once and cached, so every caller shares the same License and its loaded state.
     */
    @Override
    public License getLicense() {
        if (license == null) {
            license = new License(this);
        }
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    @Override
    public LicenseModules getLicenseModules() {
        if (licenseModules == null) {
            licenseModules = new LicenseModules(this);
        }
        return licenseModules;
    }

    public void setLicenseModules(LicenseModules licenseModules) {
        this.licenseModules = licenseModules;
    }

    @Override
    public LicenseChangesManager getChanges() {
        if (changes == null) {
            // ChangesManager is the default implementation when no other LicenseChangesManager has
            // been set.
            changes = new ChangesManager();
        }
        return changes;
    }

    public void setChanges(LicenseChangesManager changes) {
        this.changes = changes;
    }

    @Override
    public LicenseInstance getInstance() {
        if (instance == null) {
            instance = new LicenseInstance(this);
        }
        return instance;
    }

    public void setInstance(LicenseInstance instance) {
        this.instance = instance;
    }

    /**
     * Goes through getInstance, so the LicenseInstance is created first when needed.
     */
    public InstanceLock getInstanceLock() {
        return getInstance().getInstanceLock();
    }

    public void setInstanceLock(InstanceLock lock) {
        getInstance().setInstanceLock(lock);
    }

    @Override
    public StatisticRunner getStatisticRunner() {
        if (statisticRunner == null) {
            statisticRunner = new StatisticRunner(this);
        }
        return statisticRunner;
    }

    /**
     * The old runner is closed before the new one is stored, so only one runner of each kind stays
     * open. Passing null closes the current runner, and a later getter call creates a fresh one;
     * the other three runner setters follow the same rule.
     */
    public void setStatisticRunner(StatisticRunner statisticRunner) {
        if (this.statisticRunner != null) {
            this.statisticRunner.close();
        }
        this.statisticRunner = statisticRunner;
    }

    @Override
    public ValidationRunner getValidationRunner() {
        if (validationRunner == null) {
            validationRunner = new ValidationRunner(this);
        }
        return validationRunner;
    }

    public void setValidationRunner(ValidationRunner validationRunner) {
        if (this.validationRunner != null) {
            this.validationRunner.close();
        }
        this.validationRunner = validationRunner;
    }

    @Override
    public OnlineRunner getOnlineRunner() {
        if (onlineRunner == null) {
            onlineRunner = new OnlineRunner(this);
        }
        return onlineRunner;
    }

    public void setOnlineRunner(OnlineRunner onlineRunner) {
        if (this.onlineRunner != null) {
            this.onlineRunner.close();
        }
        this.onlineRunner = onlineRunner;
    }

    @Override
    public LicenseFileChangeRunner getFileChangeRunner() {
        if (fileChangeRunner == null) {
            fileChangeRunner = new LicenseFileChangeRunner(this);
        }
        return fileChangeRunner;
    }

    public void setFileChangeRunner(LicenseFileChangeRunner fileChangeRunner) {
        if (this.fileChangeRunner != null) {
            this.fileChangeRunner.close();
        }
        this.fileChangeRunner = fileChangeRunner;
    }
}
