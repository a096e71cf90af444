/*
 * Holds application-wide configuration: paths, two URL strings, flags, a monitor interval, several
 * sets of file extensions and names, and timeouts. Some getters clamp their value and write the
 * clamped value back into the field, so a read can change state, and toString goes through those
 * getters. Each collection has two setters. The Set overload replaces the stored set reference,
 * and the String overload adds one entry to the current set. Call order therefore matters: a later
 * Set call discards entries added before it.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class ConfigData {
    private Path licDir;
    private String licUrl;
    private String statisticUrl;
    private Path zip7Path;
    private Path tempDir;
    private Path settingsDir;

    private boolean asService = false;
    private boolean cleanLogAfterClose = true;
    /**
     * Default 10000. getAlternativeMonitorInterval resets any value of 1000 or less back to this
     * default.
     */
    private long alternativeMonitorInterval = 10000L;
    /**
     * Each set starts as an empty mutable HashSet, so the String overloads can add entries at once
     * without a prior Set call.
     */
    private Set<String> skipFileExt = new HashSet<>();
    private Set<String> skipFileNames = new HashSet<>();
    private Set<String> supportImageFileExt = new HashSet<>();
    private Set<String> supportVideoFileExt = new HashSet<>();
    private Set<String> supportPdfFileExt = new HashSet<>();
    private Set<String> supportArchiveFileExt = new HashSet<>();
    private Set<String> supportDICOMFileExt = new HashSet<>();
    private Set<String> informationModelTs = new HashSet<>();
    /**
     * The video and image timeouts are raised to at least 10 by their getters, while
     * fileInfoTimeout is returned as stored.
     */
    private int convertVideoTimeout = 600;
    private int convertImageTimeout = 30;
    private int fileInfoTimeout = 10;

    public String getLicUrl() {
        return Common.getString(licUrl);
    }

    public long getAlternativeMonitorInterval() {
        // The bound is inclusive: 1000 becomes 10000 while 1001 is kept, and zero or negative
        // values also fall back to 10000. The reset is stored, so later reads see 10000 too.
        if (alternativeMonitorInterval <= 1000L) {
            alternativeMonitorInterval = 10000L;
        }
        return alternativeMonitorInterval;
    }

    public String getStatisticUrl() {
        return Common.getString(statisticUrl);
    }

    public int getConvertVideoTimeout() {
        // Values below 10 are lifted to 10 and stored. For example, a setting of 5 reads back as
        // 10, while 10 itself is kept.
        if (convertVideoTimeout < 10) {
            convertVideoTimeout = 10;
        }
        return convertVideoTimeout;
    }

    public int getConvertImageTimeout() {
        // Applies the same floor of 10 as the video timeout and writes it back.
        if (convertImageTimeout < 10) {
            convertImageTimeout = 10;
        }
        return convertImageTimeout;
    }

    /**
     * Stores the given set itself, not a copy, so later changes the caller makes to that set show
     * up here. Entries added earlier through the String overload are dropped.
     */
    public void setSkipFileExt(Set<String> skipFileExt) {
        this.skipFileExt = skipFileExt;
    }

    public void setSkipFileNames(Set<String> skipFileNames) {
        this.skipFileNames = skipFileNames;
    }

    public void setSupportImageFileExt(Set<String> supportImageFileExt) {
        this.supportImageFileExt = supportImageFileExt;
    }

    public void setSupportVideoFileExt(Set<String> supportVideoFileExt) {
        this.supportVideoFileExt = supportVideoFileExt;
    }

    public void setSupportPdfFileExt(Set<String> supportPdfFileExt) {
        this.supportPdfFileExt = supportPdfFileExt;
    }

    public void setSupportArchiveFileExt(Set<String> supportArchiveFileExt) {
        this.supportArchiveFileExt = supportArchiveFileExt;
    }

    public void setSupportDICOMFileExt(Set<String> supportDICOMFileExt) {
        this.supportDICOMFileExt = supportDICOMFileExt;
    }

    public void setInformationModelTs(Set<String> informationModelTs) {
        this.informationModelTs = informationModelTs;
    }

    /**
     * Adds one entry to the current set, and Set semantics ignore duplicates. If the Set overload
     * stored null or an unmodifiable set, this call throws NullPointerException or
     * UnsupportedOperationException.
     */
    public void setSkipFileExt(String skipFileExt) {
        this.skipFileExt.add(skipFileExt);
    }

    public void setSkipFileNames(String skipFileNames) {
        this.skipFileNames.add(skipFileNames);
    }

    public void setSupportImageFileExt(String supportImageFileExt) {
        this.supportImageFileExt.add(supportImageFileExt);
    }

    public void setSupportVideoFileExt(String supportVideoFileExt) {
        this.supportVideoFileExt.add(supportVideoFileExt);
    }

    public void setSupportPdfFileExt(String supportPdfFileExt) {
        this.supportPdfFileExt.add(supportPdfFileExt);
    }

    public void setSupportArchiveFileExt(String supportArchiveFileExt) {
        this.supportArchiveFileExt.add(supportArchiveFileExt);
    }

    public void setSupportDICOMFileExt(String supportDICOMFileExt) {
        this.supportDICOMFileExt.add(supportDICOMFileExt);
    }

    public void setInformationModelTs(String informationModelTs) {
        this.informationModelTs.add(informationModelTs);
    }

    /**
     * Built from the getters, so calling toString applies the three clamps and may change stored
     * fields.
     */
    public String toString() {
        return "ConfigData(licDir=" + this.getLicDir() + ", licUrl=" + this.getLicUrl() + ", statisticUrl=" + this.getStatisticUrl() + ", zip7Path=" + this.getZip7Path() + ", tempDir=" + this.getTempDir() + ", settingsDir=" + this.getSettingsDir() + ", asService=" + this.isAsService() + ", cleanLogAfterClose=" + this.isCleanLogAfterClose() + ", alternativeMonitorInterval=" + this.getAlternativeMonitorInterval() + ", skipFileExt=" + this.getSkipFileExt() + ", skipFileNames=" + this.getSkipFileNames() + ", supportImageFileExt=" + this.getSupportImageFileExt() + ", supportVideoFileExt=" + this.getSupportVideoFileExt() + ", supportPdfFileExt=" + this.getSupportPdfFileExt() + ", supportArchiveFileExt=" + this.getSupportArchiveFileExt() + ", supportDICOMFileExt=" + this.getSupportDICOMFileExt() + ", informationModelTs=" + this.getInformationModelTs() + ", convertVideoTimeout=" + this.getConvertVideoTimeout() + ", convertImageTimeout=" + this.getConvertImageTimeout() + ", fileInfoTimeout=" + this.getFileInfoTimeout() + ")";
    }

    public Path getLicDir() {
        return this.licDir;
    }

    public Path getZip7Path() {
        return this.zip7Path;
    }

    public Path getTempDir() {
        return this.tempDir;
    }

    public Path getSettingsDir() {
        return this.settingsDir;
    }

    public boolean isAsService() {
        return this.asService;
    }

    public boolean isCleanLogAfterClose() {
        return this.cleanLogAfterClose;
    }

    /**
     * Returns the live set, so callers that modify it change this configuration directly.
     */
    public Set<String> getSkipFileExt() {
        return this.skipFileExt;
    }

    public Set<String> getSkipFileNames() {
        return this.skipFileNames;
    }

    public Set<String> getSupportImageFileExt() {
        return this.supportImageFileExt;
    }

    public Set<String> getSupportVideoFileExt() {
        return this.supportVideoFileExt;
    }

    public Set<String> getSupportPdfFileExt() {
        return this.supportPdfFileExt;
    }

    public Set<String> getSupportArchiveFileExt() {
        return this.supportArchiveFileExt;
    }

    public Set<String> getSupportDICOMFileExt() {
        return this.supportDICOMFileExt;
    }

    public Set<String> getInformationModelTs() {
        return this.informationModelTs;
    }

    public int getFileInfoTimeout() {
        return this.fileInfoTimeout;
    }

    public void setLicDir(Path licDir) {
        this.licDir = licDir;
    }

    public void setLicUrl(String licUrl) {
        this.licUrl = licUrl;
    }

    public void setStatisticUrl(String statisticUrl) {
        this.statisticUrl = statisticUrl;
    }

    public void setZip7Path(Path zip7Path) {
        this.zip7Path = zip7Path;
    }

    public void setTempDir(Path tempDir) {
        this.tempDir = tempDir;
    }

    public void setSettingsDir(Path settingsDir) {
        this.settingsDir = settingsDir;
    }

    public void setAsService(boolean asService) {
        this.asService = asService;
    }

    public void setCleanLogAfterClose(boolean cleanLogAfterClose) {
        this.cleanLogAfterClose = cleanLogAfterClose;
    }

    /**
     * Stores the value with no check. An out-of-range interval is corrected only when it is read
     * through the getter.
     */
    public void setAlternativeMonitorInterval(long alternativeMonitorInterval) {
        this.alternativeMonitorInterval = alternativeMonitorInterval;
    }

    /**
     * Also stored unchecked; getConvertVideoTimeout applies the floor.
     */
    public void setConvertVideoTimeout(int convertVideoTimeout) {
        this.convertVideoTimeout = convertVideoTimeout;
    }

    public void setConvertImageTimeout(int convertImageTimeout) {
        this.convertImageTimeout = convertImageTimeout;
    }

    /**
     * Stored as given. Unlike the other two timeouts, its getter has no lower bound.
     */
    public void setFileInfoTimeout(int fileInfoTimeout) {
        this.fileInfoTimeout = fileInfoTimeout;
    }
}
