/*
 * Watches the configured directories for new files and feeds their paths to one background
 * scanner, whose results pile up until getStatus collects them. A native WatchService thread
 * covers every directory it can register. A polling thread also covers directories on mapped
 * network drives and any directory whose registration failed. Both monitors add paths to
 * filesToTest, and the scanner thread drains it into scannedData, which uses itself as its lock.
 * start or updateWatcher reads the settings and then rebuilds both monitors, stopping the old
 * threads first; close clears the queues and stops all three threads.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.files.types.AlternativeWatcherDirectories;
import com.ellerel.sendtopacs.api.files.types.BaseFileData;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;
import com.ellerel.utils.ThreadUtils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BaseService for getSettings and getRootTempDir, which are used below, and implements
 * AutoCloseable so that close stops the threads.
 */
public class FileWatcher extends BaseService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(FileWatcher.class);

    /**
     * Scan results collected by the scanner thread. The object doubles as the lock for every read
     * and write, and getStatus drains it.
     */
    private final ScannedData scannedData = new ScannedData();

    /**
     * Directories currently being watched. updateWatcher rewrites this set in place, and the
     * monitor threads log it.
     */
    private final Set<Path> directories = Collections.synchronizedSet(new HashSet<>());
    /**
     * Paths waiting to be scanned, filled by both monitors and drained by the scanner. Because it
     * is a set, a path reported twice before a pass is scanned once.
     */
    private final Set<Path> filesToTest = Collections.synchronizedSet(new HashSet<>());

    private Thread monitor;
    private Thread alternativeMonitor;
    /**
     * One entry per polled directory, holding the supported files already seen there. The polling
     * thread reads it, and runAlternativeMonitor and stopAlternativeMonitor clear it.
     */
    private final Set<AlternativeWatcherDirectories> alternativeMonitorDirectories = new HashSet<>();
    private Thread scanner;
    /**
     * Raw output of the network-drive query. runMonitors refreshes it before any registration,
     * because getWatcher consults it through isNetworkDrive.
     */
    private String networkDrives = "";

    /**
     * Returns a copy of the results gathered since the previous call and removes those items from
     * scannedData, so each file or study is reported only once. The copy and the removal happen
     * under the same lock, so the scanner cannot add an item in between that would then be lost.
     */
    public WatcherStatus getStatus() {
        WatcherStatus status = new WatcherStatus();

        synchronized (scannedData) {
            ScannedData scannedDataClone = new ScannedData();
            scannedDataClone.getStudies().addAll(scannedData.getStudies());
            scannedDataClone.getFiles().addAll(scannedData.getFiles());

            status.setScannedData(scannedDataClone);

            scannedData.getFiles().removeIf(item -> scannedDataClone.getFiles().contains(item));
            scannedData.getStudies().removeIf(item -> scannedDataClone.getStudies().contains(item));

            // correct display sort ...
            status.getScannedData().getFiles().sort(Comparator.comparing(BaseFileData::getPath));

            // Reflects only the native monitor thread; the polling thread is not checked.
            status.setRunning(active());
        }

        LOG.debug("Monitor status:{}", status);

        return status;
    }

    public boolean start() {
        boolean canRun = updateWatcher();
        if (canRun) {
            runMonitors();
        }
        return canRun;
    }

    /**
     * Returns false and shuts everything down on a demo license, or when no settings entry names
     * an existing directory; empty entries and missing paths are skipped. Otherwise it restarts
     * the monitors on the surviving directories.
     */
    public boolean updateWatcher() {
        if (InfoService.isDemo()) {
            LOG.debug("Monitor will not run on DEMO license");
            close();
            return false;
        }

        List<WatcherData> monitorDirectories = getSettings().getWatcherSettings();

        List<Path> existingDirs = new ArrayList<>();
        monitorDirectories.forEach(item -> {
            if (!item.getDirectory().isEmpty()) {
                Path dir = Paths.get(item.getDirectory());
                if (dir.toFile().isDirectory()) {
                    existingDirs.add(dir);
                }
            }
        });
        if (existingDirs.isEmpty()) {
            close();
            return false;
        }

        // Adding first and then removing the rest makes the set equal existingDirs without ever emptying it.
        directories.addAll(existingDirs);
        directories.removeIf(item -> !existingDirs.contains(item));

        LOG.info("Monitor directories:{}", directories);

        runMonitors();

        return true;
    }

    public boolean active() {
        return ThreadUtils.threadAlive(monitor);
    }

    /**
     * Stops both old threads before building new ones, so a stale thread never keeps adding to
     * filesToTest. Polling starts only when getWatcher reports directories that need it.
     */
    private void runMonitors() {
        stopAlternativeMonitor();
        stopMonitor();

        networkDrives = getNetworkDrives();
        LOG.debug("Network drives:{}", networkDrives);

        Set<Path> pollDirectories = runMonitor();
        if (!pollDirectories.isEmpty()) {
            runAlternativeMonitor(pollDirectories);
        }
    }

    /**
     * Runs a PowerShell WMI query that prints the local names (such as "Z:") of mapped network
     * connections in a table, one per line. isNetworkDrive matches against this text.
     */
    private String getNetworkDrives() {
        ProcessData data = new ProcessData();
        data.setCmd(CmdUtils.wrapCmd("powerShell.exe \"Get-WmiObject Win32_NetworkConnection | ft \"LocalName\" -A\""));
        return CmdUtils.cmdResult(data);
    }

    /**
     * Starts the native thread only when at least one directory registered; otherwise it closes
     * the unused service at once. The returned set lists the directories to poll.
     */
    private Set<Path> runMonitor() {
        Set<Path> pollDirectories = new HashSet<>();
        try {
            HashMap<WatchKey, Path> keys = new HashMap<>();
            WatchService watchService = getWatcher(directories, keys, pollDirectories);
            if (!keys.isEmpty()) {
                monitor = new Thread(() -> {
                    try {
                        LOG.debug("Native monitor directories:{}", keys.values());

                        setWatcher(watchService, keys);

                        // Reached once setWatcher returns, when no valid key is left, on an interrupt
                        // or an error; the finally block then closes the service.
                        for (WatchKey key : keys.keySet()) {
                            key.cancel();
                        }
                    } catch (Exception e) {
                        LOG.error("Fails native monitor:{}", directories, e);
                    } finally {
                        closeNativeWatcher(watchService);
                    }
                });
                monitor.start();
            } else {
                closeNativeWatcher(watchService);
            }
        } catch (Exception e) {
            LOG.error("Fails start native monitor:{}", directories, e);
        }

        return pollDirectories;
    }

    /**
     * Registers each directory for ENTRY_CREATE and records key to directory in keys. A
     * network-drive directory is still registered natively but is also added for polling. A
     * directory that fails to register is polled only.
     */
    private WatchService getWatcher(Set<Path> directories, HashMap<WatchKey, Path> keys, Set<Path> pollDirectories) throws IOException {
        WatchService watchService = FileSystems.getDefault().newWatchService();
        directories.forEach(item -> {
            try {
                if (isNetworkDrive(item)) {
                    pollDirectories.add(item);
                }

                WatchKey key = item.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
                keys.put(key, item);
            } catch (Exception e) {
                LOG.error("Fails to add to watch with native:{}", item, e);
                pollDirectories.add(item);
            }
        });
        return watchService;
    }

    private boolean isNetworkDrive(Path filePath) {
        // Uses the drive before the first colon, e.g. "Z:\in" gives "Z:", and looks for it as a
        // whole line of the command output.
        String drive = filePath.toString().split(":", 2)[0] + ":";
        // trim drops the padding that table output adds around each name. A path with no colon,
        // such as "\\srv\share", yields "\\srv\share:", which matches no line.
        return networkDrives.lines().anyMatch(line -> line.trim().equals(drive));
    }

    /**
     * Failures on close are only traced, since the service is being discarded either way.
     */
    private void closeNativeWatcher(WatchService watchService) {
        try {
            watchService.close();
        } catch (IOException e) {
            LOG.trace(e.getMessage(), e);
        }
    }

    /**
     * Blocks in take until a registered directory signals, handles that key's events, then loops.
     * It returns only when every key has become invalid, on interrupt or on an error.
     */
    private void setWatcher(WatchService watchService, HashMap<WatchKey, Path> keys) {
        try {
            for (; ; ) {
                // The thread will wait until signalled. It will then process this file event and continue to wait for more events
                WatchKey key = watchService.take();
                if (key == null) {
                    // No watch key was signalled
                    return;
                }
                // The directory associated with this watch key
                Path dir = keys.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    checkEvent(dir, event);
                }

                // Without reset the key is never queued again and that directory goes silent.
                // reset returns false once the key is invalid.
                boolean valid = key.reset();
                if (!valid) {
                    // The directory is no longer accessible: stop watching it, and stop only when
                    // no other directory is left
                    keys.remove(key);
                    if (keys.isEmpty()) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.trace(e.getMessage(), e);
            // Restores the interrupt flag that take cleared, so the interrupt is not lost after
            // this method returns.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * OVERFLOW events also return here, so files whose events were dropped by the platform are not
     * queued by this path.
     */
    private void checkEvent(Path dir, WatchEvent<?> event) {
        // Use the event type to determine which action to take
        WatchEvent.Kind<?> kind = event.kind();
        if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
            // Only new files are of interest
            return;
        }

        // The filename is the context of the event.
        @SuppressWarnings("unchecked") WatchEvent<Path> ev = (WatchEvent<Path>) event;

        try {
            // The event context is a name relative to the watched directory; for example, dir
            // "C:\in" and context "a.dcm" give "C:\in\a.dcm".
            Path found = dir.resolve(ev.context());

            LOG.debug("Native monitor accepted file:{}", found);

            // Unlike the polling path, no supportedFile check is made before queuing.
            filesToTest.add(found);

            runScanner();
        } catch (Exception e) {
            LOG.error("Native monitor failed to resolve {}", event);
        }
    }

    /**
     * Synchronized on this so that at most one scanner thread exists. If one is alive, it will
     * pick up the newly queued paths; otherwise a new thread drains filesToTest in batches until
     * it finds the set empty.
     */
    private synchronized void runScanner() {
        if (ThreadUtils.threadAlive(scanner)) {
            return;
        }

        scanner = new Thread(() -> {
            int addedFiles = 0;
            while (!Thread.interrupted()) {
                // The scanner gives up under runScanner's lock, so a path queued after this check
                // starts a new scanner.
                synchronized (this) {
                    if (filesToTest.isEmpty()) {
                        scanner = null;
                        break;
                    }
                }
                // Removes only the copied paths, so a path added during the copy stays queued for
                // the next pass.
                List<Path> tmpFiles = new ArrayList<>(filesToTest);
                filesToTest.removeIf(tmpFiles::contains);

                // Counts every path taken from the queue, including ones that no longer exist and
                // are skipped below.
                addedFiles += tmpFiles.size();

                // Paths are scanned in parallel. Each one waits until the file is free, then is
                // scanned under the scannedData lock, so parallel workers and getStatus never
                // touch the results at the same time. The file's own timestamp is passed to the
                // scan.
                tmpFiles.parallelStream().filter(PathUtils::pathExist).forEach(item -> {
                    PathUtils.waitFileFree(item);

                    synchronized (scannedData) {
                        FileScanner.scanFiles(scannedData, item, getRootTempDir(), false, DateTimeUtils.fileToDateTime(item));
                    }
                });
            }

            LOG.debug("Found files:{}", addedFiles);
        });
        scanner.start();
    }

    /**
     * Keeps the reference to the stopped thread; active then reports on that dead thread.
     */
    private void stopMonitor() {
        if (monitor != null) {
            LOG.info("Close native monitor");
            ThreadUtils.closeThread(monitor, 5000L);
        }
    }

    /**
     * Takes a baseline of the supported files in each directory before the thread starts, so files
     * already present are never queued; only files that appear later are. Each pass waits the
     * configured interval before checking.
     */
    private void runAlternativeMonitor(Set<Path> pollDirectories) {
        LOG.debug("Alternative monitor directories:{}", pollDirectories);

        try {
            final long interval = Config.getConfig().getAlternativeMonitorInterval();

            alternativeMonitorDirectories.clear();
            initAlternativeDirectories(pollDirectories);

            alternativeMonitor = new Thread(() -> {
                LOG.debug("Alternative monitor directories:{}", pollDirectories);

                // Stops when the thread is interrupted or when ThreadUtils.sleep returns false.
                while (!Thread.currentThread().isInterrupted() && ThreadUtils.sleep(interval)) {
                    for (AlternativeWatcherDirectories item : alternativeMonitorDirectories) {
                        if (!Thread.currentThread().isInterrupted()) {
                            checkAlternativeFiles(item);
                        }
                    }
                }
            });
            alternativeMonitor.start();
        } catch (Exception e) {
            LOG.error("Fails start alternative monitor:{}", directories, e);
            alternativeMonitorDirectories.clear();
        }
    }

    private void initAlternativeDirectories(Set<Path> pollDirectories) {
        pollDirectories.forEach(item -> {
            AlternativeWatcherDirectories itemDir = new AlternativeWatcherDirectories();
            itemDir.setFilePath(item);

            PathUtils.checkFilesInDirectory(item, foundItem -> {
                if (supportedFile(foundItem)) {
                    itemDir.addExistingFile(foundItem);
                }
            });

            alternativeMonitorDirectories.add(itemDir);
        });
    }

    /**
     * Files matched by Config.skipFileName are rejected before the extension is checked.
     */
    private boolean supportedFile(Path filePath) {
        // The extension is upper-cased with Locale.ROOT before the lookup.
        return !Config.skipFileName(filePath) && Config.isSupportedFileExt(PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT));
    }

    /**
     * Queues each supported file not yet in the directory's seen set and records it there, then
     * starts the scanner once if anything was found. Seen files that have since vanished are
     * forgotten, so a file deleted and later recreated under the same name is queued again.
     */
    private void checkAlternativeFiles(AlternativeWatcherDirectories item) {
        AtomicBoolean found = new AtomicBoolean(false);
        PathUtils.checkFilesInDirectory(item.getFilePath(), filePath -> {
            if (supportedFile(filePath) && !item.getExistingFiles().contains(filePath)) {
                LOG.debug("Alternative monitor accepted file:{}", filePath);
                item.addExistingFile(filePath);
                filesToTest.add(filePath);

                found.set(true);
            }
        });
        if (found.get()) {
            runScanner();
        }
        item.getExistingFiles().removeIf(existingItem -> !PathUtils.pathExist(existingItem));
    }

    private void stopAlternativeMonitor() {
        if (alternativeMonitor != null) {
            LOG.info("Close alternative monitor");
            ThreadUtils.closeThread(alternativeMonitor, 5000L);

            alternativeMonitorDirectories.clear();
        }
    }

    /**
     * Clears the directories and the pending queue before stopping the threads, so a scanner that
     * is still running finds nothing left and exits; each thread gets a 5000 ms timeout.
     */
    @Override
    public void close() {
        directories.clear();
        filesToTest.clear();

        stopMonitor();
        stopAlternativeMonitor();
        ThreadUtils.closeThread(scanner, 5000L);
    }
}
