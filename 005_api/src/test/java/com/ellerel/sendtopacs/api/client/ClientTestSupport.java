package com.ellerel.sendtopacs.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.ObjectUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The station the client tests run on (settings in a temp dir) and the media they make.
 */
final class ClientTestSupport {

    private ClientTestSupport() {
    }

    static void station(Path dir) {
        Config.loadConfigData();
        StationSettings settings = new StationSettings();
        settings.setPrivateConfigData(dir.resolve("private"));
        settings.loadSettingsData();
        ClientServices.client.setSettings(settings);
    }

    /**
     * Saves settings through the client: a PACS device "pacs" (decompressing "pacs-dec") and a
     * worklist device "wl" on 127.0.0.1 at the given ports, and a watch folder.
     */
    static StationSettingsData saveSettings(String aet, int pacsPort, int wlPort, String watchDir) {
        StationSettingsData data = new StationSettingsData();
        for (String id : List.of("pacs", "pacs-dec")) {
            PacsDeviceData pacs = new PacsDeviceData();
            pacs.setId(id);
            pacs.setAet(aet == null ? "STORESCP" : aet);
            pacs.setAddress("127.0.0.1");
            pacs.setPort(pacsPort > 0 ? pacsPort : 104);
            pacs.setDecompress(id.endsWith("dec"));
            data.getPacsDevices().add(pacs);
        }
        WorklistDeviceData wl = new WorklistDeviceData();
        wl.setId("wl");
        wl.setAet("WLMSCP");
        wl.setAddress("127.0.0.1");
        wl.setPort(wlPort > 0 ? wlPort : 104);
        data.getWorklistDevices().add(wl);
        WatcherData watcher = new WatcherData();
        watcher.setDirectory(watchDir);
        data.getWatchers().add(watcher);
        return ClientServices.setClientSettings(ObjectUtils.stringJson(data));
    }

    static Path png(Path dir, String name) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillOval(5, 5, 20, 15);
        Path file = dir.resolve(name);
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    /**
     * ffmpeg with the given input and codec arguments, writing out.
     */
    static Path run(Path out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        cmd.add(out.toString());
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), log);
        return out;
    }

    static <T extends FileData> Map<String, T> byId(List<T> files) {
        Map<String, T> result = new LinkedHashMap<>();
        files.forEach(item -> result.put(item.getId(), item));
        return result;
    }
}
