/*
 * Holds one licensed module: its Modules key, its config entry from the factory, its data and an
 * enabled flag. A module starts enabled only when a config entry exists, that entry is enabled and
 * data is non-null. setData rejects data whose id differs from the module's id and disables the
 * module when given null.
 */
package com.ellerel.license.modules;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.LicenseFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseModule {

    private static final Logger LOG = LoggerFactory.getLogger(BaseModule.class);

    protected final Modules module;

    protected final LicenseFactory factory;

    private BaseModuleConfigData config;

    private BaseModuleData data;

    private boolean enabled = false;

    public BaseModule(LicenseFactory factory, Modules module, BaseModuleData data) {
        this.factory = factory;
        this.module = module;
        this.data = data;
        // A missing config entry leaves config null and the module disabled.
        BaseModuleConfigData cfg = factory.getConfig().getModuleConfig().get(module);
        if (cfg != null) {
            this.config = cfg;
            this.enabled = cfg.isEnabled();
        }
        if (this.data == null) {
            this.enabled = false;
        }
    }

    public BaseModuleConfigData getConfig() {
        return config;
    }

    public Modules getModule() {
        return module;
    }

    public BaseModuleData getData() {
        return data;
    }

    public void setData(BaseModuleData data) {
        // A mismatched id throws before any field changes.
        if (data != null && data.getId() != module.getId()) {
            LOG.error("License module data is not the same - expected:{}, found:{}, {}", module, module.getId(), module.getName());
            throw new LicenseException("License module data is not the same");
        }
        this.data = data;
        if (this.data == null) {
            this.setEnabled(false);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "{, module=" + module + ", data=" + data + ", enabled=" + enabled + "}";
    }
}
