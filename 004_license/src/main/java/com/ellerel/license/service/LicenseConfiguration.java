/*
 * Supplies the settings a license setup needs: the license file path, the server URLs, and the
 * software name, version and release date, plus switches and module settings that have defaults.
 * Every run flag defaults to true and its setter does nothing, so an implementation must override
 * both to make a flag changeable.
 */
package com.ellerel.license.service;

import com.ellerel.license.decoder.DecodeConfig;
import com.ellerel.license.modules.Modules;
import com.ellerel.license.modules.config.BaseModuleConfigData;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public interface LicenseConfiguration {

    public Path getLicFilePath();

    public String getLicServerUrl();

    public String getLicStatisticServerUrl();

    public String getSoftware();

    public String getVersion();

    public String getReleaseDate();

    default boolean runInstanceLock() {
        return true;
    }

    default void setRunInstanceLock(boolean value) {
    }

    default boolean runPeriodicValidation() {
        return true;
    }

    default void setRunPeriodicValidation(boolean value) {
    }

    default boolean runPeriodicOnline() {
        return true;
    }

    default void setRunPeriodicOnline(boolean value) {
    }

    default boolean runPeriodicStatistic() {
        return true;
    }

    default void setRunPeriodicStatistic(boolean value) {
    }

    /**
     * Builds a new insertion-ordered map on each call, with six modules each configured with true.
     */
    default Map<Modules, BaseModuleConfigData> getModuleConfig() {
        final Map<Modules, BaseModuleConfigData> modules = new LinkedHashMap<>();
        modules.put(Modules.MIST, new BaseModuleConfigData(true));
        modules.put(Modules.LITE, new BaseModuleConfigData(true));
        modules.put(Modules.PAY_PER_STUDY, new BaseModuleConfigData(true));
        modules.put(Modules.REPORT, new BaseModuleConfigData(true));
        modules.put(Modules.VET, new BaseModuleConfigData(true));
        modules.put(Modules.M3D, new BaseModuleConfigData(true));
        return modules;
    }

    /**
     * Null by default; LicenseFactory passes the value to the LicenseDecoder constructor as it is.
     */
    default DecodeConfig getDecoderConfig() {
        return null;
    }

    /**
     * 0 by default, and the setter below ignores its value unless overridden.
     */
    default int getLicenseFileCheckEverySeconds() {
        return 0;
    }

    default void setLicenseFileCheckEverySeconds(int value) {
    }
}
