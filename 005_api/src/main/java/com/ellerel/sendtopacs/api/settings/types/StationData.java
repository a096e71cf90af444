/*
 * Holds settings for the local station: its name, aet and modality, the list of sopClass entries,
 * videoTs, cleanup flags, default browse directories, institution name, an extra info tag with its
 * selectable options, and worklist-search flags. Most string getters pass fields through
 * Common.getString. getSopClass fills in a default list lazily, and toString reads every property
 * through its getter, so printing initializes that list.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class StationData {
    /**
     * These defaults apply to a new instance until a setter replaces them; modality starts as
     * "OT".
     */
    private String stationName = "SENDTOPACS";
    private String aet = "SENDTOPACS";
    private String modality = "OT";

    /**
     * Left null until the first read, when getSopClass replaces it with a copy of
     * ConfigConstants.SOP_CLASS.
     */
    private List<SOPClassData> sopClass;
    private String videoTs;
    private String wifiDevice;
    /**
     * Only this cleanup flag defaults to true; the other two start false.
     */
    private boolean cleanTempAfterClose = true;
    private boolean cleanTempMiddlewareFiles;
    private boolean cleanSendFileFromTheList;

    private String defaultBrowseFileDirectory;
    private String defaultBrowseDirDirectory;
    private String institutionName;

    private String additionalInfoTag;
    /**
     * No default is created for this list, so getAdditionalInfoTagValues returns null until the
     * setter is called.
     */
    private List<AdditionalFieldOptionData> additionalInfoTagValues;

    private boolean nonDicomInfoFromWorklist;
    /**
     * Starts as an empty string rather than null; the two worklist flags below start false.
     */
    private String wlSearchLastModality = "";
    private boolean wlSearchFromFileName = false;
    private boolean wlInfoReplaceDicom = false;

    public String getStationName() {
        return Common.getString(stationName);
    }

    public String getAet() {
        return Common.getString(aet);
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public List<SOPClassData> getSopClass() {
        // The first read of a null list copies the constant list into a new ArrayList and keeps
        // it. Each later read returns that same list, so edits to it persist. The copy is shallow:
        // the SOPClassData elements are the same objects as in the constant list, so calling their
        // setters changes the shared defaults.
        if (sopClass == null) {
            sopClass = new ArrayList<>(ConfigConstants.SOP_CLASS);
        }
        return sopClass;
    }

    public String getVideoTs() {
        return Common.getString(videoTs);
    }

    public String getWifiDevice() {
        return Common.getString(wifiDevice);
    }

    public String getDefaultBrowseFileDirectory() {
        return Common.getString(defaultBrowseFileDirectory);
    }

    public String getDefaultBrowseDirDirectory() {
        return Common.getString(defaultBrowseDirDirectory);
    }

    public String getInstitutionName() {
        return Common.getString(institutionName);
    }

    public String getAdditionalInfoTag() {
        return Common.getString(additionalInfoTag);
    }

    public String getWlSearchLastModality() {
        return Common.getString(wlSearchLastModality);
    }

    public String toString() {
        return "StationData(stationName=" + this.getStationName() + ", aet=" + this.getAet() + ", modality=" + this.getModality() + ", sopClass=" + this.getSopClass() + ", videoTs=" + this.getVideoTs() + ", wifiDevice=" + this.getWifiDevice() + ", cleanTempAfterClose=" + this.isCleanTempAfterClose() + ", cleanTempMiddlewareFiles=" + this.isCleanTempMiddlewareFiles() + ", cleanSendFileFromTheList=" + this.isCleanSendFileFromTheList() + ", defaultBrowseFileDirectory=" + this.getDefaultBrowseFileDirectory() + ", defaultBrowseDirDirectory=" + this.getDefaultBrowseDirDirectory() + ", institutionName=" + this.getInstitutionName() + ", additionalInfoTag=" + this.getAdditionalInfoTag() + ", additionalInfoTagValues=" + this.getAdditionalInfoTagValues() + ", nonDicomInfoFromWorklist=" + this.isNonDicomInfoFromWorklist() + ", wlSearchLastModality=" + this.getWlSearchLastModality() + ", wlSearchFromFileName=" + this.isWlSearchFromFileName() + ", wlInfoReplaceDicom=" + this.isWlInfoReplaceDicom() + ")";
    }

    public boolean isCleanTempAfterClose() {
        return this.cleanTempAfterClose;
    }

    public boolean isCleanTempMiddlewareFiles() {
        return this.cleanTempMiddlewareFiles;
    }

    public boolean isCleanSendFileFromTheList() {
        return this.cleanSendFileFromTheList;
    }

    /**
     * Returned as stored, with no null check or copy, so callers must handle null.
     */
    public List<AdditionalFieldOptionData> getAdditionalInfoTagValues() {
        return this.additionalInfoTagValues;
    }

    public boolean isNonDicomInfoFromWorklist() {
        return this.nonDicomInfoFromWorklist;
    }

    public boolean isWlSearchFromFileName() {
        return this.wlSearchFromFileName;
    }

    public boolean isWlInfoReplaceDicom() {
        return this.wlInfoReplaceDicom;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setAet(String aet) {
        this.aet = aet;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    /**
     * Passing null here makes the next getSopClass call rebuild the list from
     * ConfigConstants.SOP_CLASS. A non-null list is stored as the caller's own reference.
     */
    public void setSopClass(List<SOPClassData> sopClass) {
        this.sopClass = sopClass;
    }

    public void setVideoTs(String videoTs) {
        this.videoTs = videoTs;
    }

    public void setWifiDevice(String wifiDevice) {
        this.wifiDevice = wifiDevice;
    }

    public void setCleanTempAfterClose(boolean cleanTempAfterClose) {
        this.cleanTempAfterClose = cleanTempAfterClose;
    }

    public void setCleanTempMiddlewareFiles(boolean cleanTempMiddlewareFiles) {
        this.cleanTempMiddlewareFiles = cleanTempMiddlewareFiles;
    }

    public void setCleanSendFileFromTheList(boolean cleanSendFileFromTheList) {
        this.cleanSendFileFromTheList = cleanSendFileFromTheList;
    }

    public void setDefaultBrowseFileDirectory(String defaultBrowseFileDirectory) {
        this.defaultBrowseFileDirectory = defaultBrowseFileDirectory;
    }

    public void setDefaultBrowseDirDirectory(String defaultBrowseDirDirectory) {
        this.defaultBrowseDirDirectory = defaultBrowseDirDirectory;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public void setAdditionalInfoTag(String additionalInfoTag) {
        this.additionalInfoTag = additionalInfoTag;
    }

    public void setAdditionalInfoTagValues(List<AdditionalFieldOptionData> additionalInfoTagValues) {
        this.additionalInfoTagValues = additionalInfoTagValues;
    }

    public void setNonDicomInfoFromWorklist(boolean nonDicomInfoFromWorklist) {
        this.nonDicomInfoFromWorklist = nonDicomInfoFromWorklist;
    }

    public void setWlSearchLastModality(String wlSearchLastModality) {
        this.wlSearchLastModality = wlSearchLastModality;
    }

    public void setWlSearchFromFileName(boolean wlSearchFromFileName) {
        this.wlSearchFromFileName = wlSearchFromFileName;
    }

    public void setWlInfoReplaceDicom(boolean wlInfoReplaceDicom) {
        this.wlInfoReplaceDicom = wlInfoReplaceDicom;
    }
}
