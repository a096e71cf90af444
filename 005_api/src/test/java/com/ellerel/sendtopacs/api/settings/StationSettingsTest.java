/*
 * Checks StationSettings saving and loading in a private directory. setPrivateConfigData comes
 * first, so that load and save use that directory. saveSettings parses the JSON, validates it,
 * writes it and then calls the registered updater. A fresh instance that calls loadSettingsData
 * reads the same values back. Defaults apply when nothing was saved: devices get an id and the
 * full SOP class list, and a worklist device gets charset ISO_IR 100. Invalid input is refused
 * with BadJsonException or FailedException; then no file is written and the updater is not called.
 */
package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.BadJsonException;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationSettingsTest {

    /**
     * Template for one device: AET, port and charset are filled in by String.format, and the
     * address is always 127.0.0.1.
     */
    private static final String DEVICE = "{\"aet\":\"%s\",\"address\":\"127.0.0.1\",\"port\":%d,\"charset\":\"%s\"}";

    @Test
    void saveThenLoad(@TempDir Path dir) {
        StationSettings settings = new StationSettings();
        settings.setPrivateConfigData(dir);
        // Nothing has been saved in this directory yet, so loading gives the defaults, with
        // SENDTOPACS as the station AET.
        settings.loadSettingsData();
        assertEquals("SENDTOPACS", settings.getSettings().getStation().getAet());
        AtomicInteger updated = new AtomicInteger();
        // The updater only counts its calls, so the test can assert that it runs exactly once for
        // each accepted save.
        settings.setSettingsUpdater(updated::incrementAndGet);

        settings.saveSettings("{\"station\":{\"aet\":\"MYSTATION\"},"
                + "\"pacsDevices\":[{\"aet\":\"PACS\",\"address\":\"127.0.0.1\",\"port\":11112,\"selected\":true,\"decompress\":true}],"
                + "\"worklistDevices\":[{\"id\":\"wl1\",\"aet\":\"WL\",\"address\":\"localhost\",\"port\":11113}],"
                + "\"watchers\":[{\"directory\":\"" + dir + "\"}]}");
        assertEquals(1, updated.get());

        // A new instance that loads from the same directory shows the values came from the file
        // and not from memory.
        StationSettings loaded = new StationSettings();
        loaded.setPrivateConfigData(dir);
        loaded.loadSettingsData();
        StationSettingsData data = loaded.getSettings();
        assertEquals("MYSTATION", data.getStation().getAet());
        // The saved JSON had no SOP class list, yet the loaded station has every entry of
        // ConfigConstants.SOP_CLASS.
        assertEquals(ConfigConstants.SOP_CLASS.size(), data.getStation().getSopClass().size());
        PacsDeviceData pacs = loaded.getSelectedPacsDevice();
        assertTrue(pacs.isDecompress());
        assertFalse(pacs.getId().isEmpty());
        // assertSame shows the lookup by id returns the object held in the loaded settings, not a
        // new one.
        assertSame(pacs, loaded.getPacsDevice(pacs.getId()));
        // wl1 was saved without a charset, so the loaded device has ISO_IR 100.
        assertEquals("ISO_IR 100", loaded.getWorklistDevice("wl1").getCharset());
        assertEquals(dir.toString(), loaded.getWatcherSettings().get(0).getDirectory());
        assertThrows(FailedException.class, () -> loaded.getPacsDevice("unknown"));
        // Lookups go by list: a PACS device id is not found among the worklist devices.
        assertThrows(FailedException.class, () -> loaded.getWorklistDevice(pacs.getId()));
    }

    @Test
    void invalidSettingsRefused(@TempDir Path dir) {
        StationSettings settings = new StationSettings();
        settings.setPrivateConfigData(dir);
        AtomicInteger updated = new AtomicInteger();
        settings.setSettingsUpdater(updated::incrementAndGet);

        assertThrows(BadJsonException.class, () -> settings.saveSettings("not json"));
        // A station AET with a space is refused, and so is an empty one.
        assertThrows(FailedException.class, () -> settings.saveSettings("{\"station\":{\"aet\":\"TWO WORDS\"}}"));
        assertThrows(FailedException.class, () -> settings.saveSettings("{\"station\":{\"aet\":\"\"}}"));
        // Each device here breaks one rule: 17 characters exceed the 16-character AET limit, port
        // 0 is refused, and LATIN9 is not accepted as a charset code.
        assertThrows(FailedException.class, () -> settings.saveSettings(
                "{\"pacsDevices\":[" + String.format(DEVICE, "AN_AET_OF_17_CHAR", 104, "") + "]}"));
        assertThrows(FailedException.class, () -> settings.saveSettings(
                "{\"pacsDevices\":[" + String.format(DEVICE, "PACS", 0, "") + "]}"));
        assertThrows(FailedException.class, () -> settings.saveSettings(
                "{\"worklistDevices\":[" + String.format(DEVICE, "WL", 104, "LATIN9") + "]}"));
        // After all these refusals, settings.json does not exist and the updater count is still
        // zero.
        assertFalse(Files.exists(dir.resolve("settings.json")));
        assertEquals(0, updated.get());

        // The same device with port 104 and charset ISO_IR 192 is accepted, and the updater runs
        // once.
        settings.saveSettings("{\"pacsDevices\":[" + String.format(DEVICE, "PACS", 104, "ISO_IR 192") + "]}");
        assertEquals(1, updated.get());
        // charset list: value = code, name = label
        assertEquals(SOPCommonModule.CHARSET.size(), StationSettings.getCharset().size());
        assertTrue(StationSettings.getCharset().stream()
                .anyMatch(item -> item.getValue().equals("ISO_IR 192") && item.getName().equals("Unicode in UTF-8")));
    }
}
