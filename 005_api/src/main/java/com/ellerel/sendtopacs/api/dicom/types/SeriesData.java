/*
 * Holds one DICOM series: its UID, modality, number, date, time and description. The string
 * getters pass through Common.getString, and the series number is a plain int.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * Series data class containing DICOM series information
 */
public class SeriesData {
    
    private String seriesUID;
    
    private String modality;
    
    /**
     * Starts at 0 here, while BaseDicomData starts its series number at 1, so the two classes
     * report different numbers when none is set.
     */
    private int seriesNumber;
    
    /**
     * Date and time are kept as strings exactly as set, with no format check.
     */
    private String seriesDate;
    
    private String seriesTime;
    
    private String seriesDescription;

    public String getSeriesUID() {
        return Common.getString(seriesUID);
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public String getSeriesDate() {
        return Common.getString(seriesDate);
    }

    public String getSeriesTime() {
        return Common.getString(seriesTime);
    }

    public String getSeriesDescription() {
        return Common.getString(seriesDescription);
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesUID(String seriesUID) {
        this.seriesUID = seriesUID;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setSeriesNumber(int seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public void setSeriesDate(String seriesDate) {
        this.seriesDate = seriesDate;
    }

    public void setSeriesTime(String seriesTime) {
        this.seriesTime = seriesTime;
    }

    public void setSeriesDescription(String seriesDescription) {
        this.seriesDescription = seriesDescription;
    }

    /**
     * Reads every value through the getters, so the strings appear as Common.getString returns
     * them.
     */
    @Override
    public String toString() {
        return "SeriesData(" +
               "seriesUID=" + getSeriesUID() + 
               ", modality=" + getModality() + 
               ", seriesNumber=" + getSeriesNumber() + 
               ", seriesDate=" + getSeriesDate() + 
               ", seriesTime=" + getSeriesTime() + 
               ", seriesDescription=" + getSeriesDescription() + 
               ")";
    }
}
