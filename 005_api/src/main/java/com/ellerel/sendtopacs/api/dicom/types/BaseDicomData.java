/*
 * Adds the modality and series number to the inherited patient and study attributes. The modality
 * getter passes its value through Common.getString, and the series number is a plain int with a
 * default.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * Base DICOM data class containing modality and series information
 */
public class BaseDicomData extends BaseAttributeData {
    
    private String modality;
    
    /**
     * Starts at 1, so an object whose series number is never set still reports series 1.
     */
    private int seriesNumber = 1;

    public String getModality() {
        return Common.getString(modality);
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setSeriesNumber(int seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    /**
     * Prints only modality and series number; it does not call super.toString, so the inherited
     * attributes are left out.
     */
    @Override
    public String toString() {
        return "BaseDicomData(" +
               "modality=" + getModality() + 
               ", seriesNumber=" + getSeriesNumber() + 
               ")";
    }
}
