/*
 * Holds the station settings as four mutable fields, each of which is null after construction or
 * after a setter is given null. Each getter fills a null field with an empty value on first read
 * and stores it, so later reads return that same object. Lists are handed out as the stored
 * instances rather than copies, so callers fill the settings by adding to what a getter returns,
 * as TestMedia.saveSettings does.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The station settings saved in the private data location: station identity, PACS devices,
 * worklist devices and watch folders. Getters never return null.
 */
public class StationSettingsData {
    /**
     * Null until getStation or setStation assigns it; setStation(null) returns it to that state,
     * and the next getStation then creates a fresh StationData.
     */
    private StationData station;
    private List<PacsDeviceData> pacsDevices;
    private List<WorklistDeviceData> worklistDevices;
    private List<WatcherData> watchers;

    public StationData getStation() {
        if (station == null) {
            station = new StationData();
        }
        return station;
    }

    /**
     * Returns the stored list itself, so items added to the result become part of these settings;
     * after setPacsDevices the caller's own list is the one returned.
     */
    public List<PacsDeviceData> getPacsDevices() {
        if (pacsDevices == null) {
            pacsDevices = new ArrayList<>();
        }
        return pacsDevices;
    }

    public List<WorklistDeviceData> getWorklistDevices() {
        if (worklistDevices == null) {
            worklistDevices = new ArrayList<>();
        }
        return worklistDevices;
    }

    public List<WatcherData> getWatchers() {
        if (watchers == null) {
            watchers = new ArrayList<>();
        }
        return watchers;
    }

    public void setStation(StationData station) {
        this.station = station;
    }

    public void setPacsDevices(List<PacsDeviceData> pacsDevices) {
        this.pacsDevices = pacsDevices;
    }

    public void setWorklistDevices(List<WorklistDeviceData> worklistDevices) {
        this.worklistDevices = worklistDevices;
    }

    public void setWatchers(List<WatcherData> watchers) {
        this.watchers = watchers;
    }

    @Override
    public String toString() {
        // Goes through the getters rather than the fields, so printing also replaces any null
        // field with an empty value.
        return "StationSettingsData(station=" + getStation() + ", pacsDevices=" + getPacsDevices() + ", worklistDevices=" + getWorklistDevices() + ", watchers=" + getWatchers() + ")";
    }
}
