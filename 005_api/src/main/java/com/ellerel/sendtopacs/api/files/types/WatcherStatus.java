package com.ellerel.sendtopacs.api.files.types;

/**
 * What the watch folders found since the last status call, and whether the watcher runs.
 */
public class WatcherStatus {
    private ScannedData scannedData = new ScannedData();
    private boolean running;

    public ScannedData getScannedData() {
        return scannedData;
    }

    public boolean isRunning() {
        return running;
    }

    public void setScannedData(ScannedData scannedData) {
        this.scannedData = scannedData;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public String toString() {
        return "WatcherStatus(" +
                "scannedData=" + getScannedData() +
                ", running=" + isRunning() +
                ')';
    }
}
