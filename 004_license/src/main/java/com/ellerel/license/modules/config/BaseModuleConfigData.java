package com.ellerel.license.modules.config;

/**
 * Host application setting for one module: whether the license may enable it.
 */
public class BaseModuleConfigData {

    private final boolean enabled;

    public BaseModuleConfigData(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
