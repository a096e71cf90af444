package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;

import java.nio.file.Path;

/**
 * Common base of the station's services: the station settings they work with and the temp root.
 */
public class BaseService {

    private volatile StationSettings settings;

    public StationSettings getSettings() {
        return settings;
    }

    public void setSettings(StationSettings settings) {
        this.settings = settings;
    }

    /**
     * The temp directory of the config; every job writes its files below it.
     */
    public Path getRootTempDir() {
        return Config.getConfig().getTempDir();
    }
}
