/*
 * Couples a FileWatcher with a daemon sender thread. start applies the station settings to the
 * watcher and, when the watcher runs, launches a thread that wakes every configured monitor
 * interval, takes the DICOM-typed files from the watcher's scanned data and forwards them with a
 * ForwardJob. The target is the selected PACS device, and the station AET is the calling title.
 * start first closes the previous sender thread before anything else.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.utils.ThreadUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the station's watch folders and sends the DICOM files that appear there to the selected
 * PACS device. The watcher's license gate applies: on a DEMO license nothing runs.
 */
public class FileAutoForward {
    private static final Logger LOG = LoggerFactory.getLogger(FileAutoForward.class);

    private final StationSettings settings;
    private final FileWatcher watcher = new FileWatcher();
    private Thread sender;

    public FileAutoForward(StationSettings settings) {
        this.settings = settings;
    }

    /**
     * (Re)starts watching with the current settings; false when the watcher does not run.
     */
    public synchronized boolean start() {
        // Runs before the watcher restarts, so the old sender is closed before a new one may be
        // created.
        ThreadUtils.closeThread(sender, 5000L);
        watcher.setSettings(settings);
        // When the watcher does not start, no new sender is created, and the previous one was
        // already closed above.
        if (!watcher.start()) {
            LOG.info("Auto forward is not running");
            return false;
        }
        sender = new Thread(this::forwardFoundFiles, "auto-forward");
        // Daemon, so this polling thread alone does not keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
        return true;
    }

    private void forwardFoundFiles() {
        long interval = Config.getConfig().getAlternativeMonitorInterval();
        // Loops for as long as ThreadUtils.sleep returns true and ends the first time it returns
        // false.
        while (ThreadUtils.sleep(interval)) {
            // Each pass reads the watcher's current status and keeps only DICOM-typed files;
            // image, video or PDF finds are not forwarded here.
            List<FileDataExtDicom> found = watcher.getStatus().getScannedData().getFiles().stream()
                    .filter(item -> ConfigConstants.DICOM_TYPE.equals(item.getFileType()))
                    .toList();
            if (!found.isEmpty()) {
                forward(found);
            }
        }
    }

    private void forward(List<FileDataExtDicom> files) {
        PacsDeviceData device = settings.getSelectedPacsDevice();
        // Without a selected device the found files are only logged, not sent.
        if (device == null) {
            LOG.warn("No selected PACS device, {} found files are not forwarded", files.size());
            return;
        }
        ClientServices.ForwardJob job = new ClientServices.ForwardJob();
        job.setSettings(settings);
        // The station's own AET is the calling title; the job works with the station settings set
        // just above.
        job.forward(files, device, settings.getSettings().getStation().getAet());
        LOG.info("Auto forward:{}", job.getStatus());
    }
}
