package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.settings.types.CharsetItem;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The station settings: kept as JSON in the station's private data location, read by the jobs,
 * saved from the client (validated, then the settings updater restarts what depends on them).
 */
public class StationSettings {
    private static final Logger LOG = LoggerFactory.getLogger(StationSettings.class);

    private static final String SETTINGS_FILE_NAME = "settings.json";

    private Path privateConfigData;
    private volatile StationSettingsData settings = new StationSettingsData();
    private Runnable settingsUpdater;

    public Path getPrivateConfigData() {
        return privateConfigData;
    }

    public void setPrivateConfigData(Path privateConfigData) {
        this.privateConfigData = privateConfigData;
    }

    public void setSettingsUpdater(Runnable settingsUpdater) {
        this.settingsUpdater = settingsUpdater;
    }

    /**
     * Defaults when the file is absent or unreadable.
     */
    public void loadSettingsData() {
        Path file = getSettingsFile();
        StationSettingsData data = null;
        if (PathUtils.pathExist(file)) {
            data = ObjectUtils.parseJson(PathUtils.getPathContent(file), StationSettingsData.class);
            if (data == null) {
                LOG.error("Bad settings file, defaults used:{}", file);
            }
        }
        settings = data == null ? new StationSettingsData() : data;
        LOG.debug("Settings loaded:{}", settings);
    }

    public StationSettingsData getSettings() {
        return settings;
    }

    /**
     * Validates and writes the settings, makes them current and runs the settings updater.
     *
     * @param json StationSettingsData as JSON
     * @return the saved settings
     */
    public StationSettingsData saveSettings(String json) {
        StationSettingsData data = ObjectUtils.parseJson(json, StationSettingsData.class);
        CommonValidator.validateSettings(data);

        // Devices and folders are looked up by id, so each gets one.
        data.getPacsDevices().stream().filter(item -> item.getId().isEmpty())
                .forEach(item -> item.setId(Config.generateRandomName()));
        data.getWorklistDevices().stream().filter(item -> item.getId().isEmpty())
                .forEach(item -> item.setId(Config.generateRandomName()));
        data.getWatchers().stream().filter(item -> item.getId().isEmpty())
                .forEach(item -> item.setId(Config.generateRandomName()));

        Path file = getSettingsFile();
        PathUtils.createDirectory(file.getParent());
        if (!PathUtils.setPathContent(file, ObjectUtils.stringJson(data))) {
            throw new FailedException(Language.translate("error.saveSettings", "Failed to save settings"));
        }
        settings = data;
        LOG.info("Settings saved:{}", data);

        if (settingsUpdater != null) {
            settingsUpdater.run();
        }
        return data;
    }

    public List<WatcherData> getWatcherSettings() {
        return settings.getWatchers();
    }

    /**
     * @throws FailedException when no PACS device has this id
     */
    public PacsDeviceData getPacsDevice(String id) {
        return getDevice(settings.getPacsDevices(), id, "error.unknownPacs", "Unknown PACS device: %s");
    }

    /**
     * @throws FailedException when no worklist device has this id
     */
    public WorklistDeviceData getWorklistDevice(String id) {
        return getDevice(settings.getWorklistDevices(), id, "error.unknownWorklist", "Unknown worklist device: %s");
    }

    private static <T extends BaseDeviceData> T getDevice(List<T> devices, String id, String key, String text) {
        return devices.stream()
                .filter(item -> item.getId().equals(Common.getString(id)))
                .findFirst()
                .orElseThrow(() -> new FailedException(Language.translate(key, text, id)));
    }

    /**
     * @return the PACS device marked selected, null when none is
     */
    public PacsDeviceData getSelectedPacsDevice() {
        return settings.getPacsDevices().stream()
                .filter(BaseDeviceData::isSelected)
                .findFirst()
                .orElse(null);
    }

    /**
     * The charsets a device or study may use: value = DICOM code, name = label.
     */
    public static List<CharsetItem> getCharset() {
        List<CharsetItem> result = new ArrayList<>();
        SOPCommonModule.CHARSET.forEach((code, label) -> result.add(new CharsetItem(label, code)));
        return result;
    }

    /**
     * Opens the service's HTTP port (server.port of the config file, 8086 when unset) in the
     * system firewall, in a rule named after the service.
     */
    public void addPorts() {
        firewallRule("add", "dir=in", "action=allow");
    }

    /**
     * Removes the firewall rule of addPorts.
     */
    public void removePorts() {
        firewallRule("delete");
    }

    private static void firewallRule(String action, String... options) {
        int port = Common.getInt(Config.readConfigFile().getProperty("server.port"));
        ProcessData procData = new ProcessData(10)
                .addCmd("netsh", "advfirewall", "firewall", action, "rule", "name=" + ConfigConstants.PRODUCT_NAME)
                .addCmd(options)
                .addCmd("protocol=TCP", "localport=" + (port > 0 ? port : 8086));
        CmdUtils.cmd(procData);
        LOG.info("Firewall rule {}:{}", action, procData);
    }

    private Path getSettingsFile() {
        if (privateConfigData == null) {
            privateConfigData = Config.getPrivateData("");
        }
        return privateConfigData.resolve(SETTINGS_FILE_NAME);
    }
}
