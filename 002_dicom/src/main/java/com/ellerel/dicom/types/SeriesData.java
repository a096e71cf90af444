/*
 * Carries the descriptive values of one series as a mutable bean. Lombok supplies the setters and
 * toString, and the getters are written by hand so that every read goes through
 * ModuleUtils.getString instead of returning the raw field.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SeriesData {

    private String seriesDate;
    private String seriesTime;
    private String modality;
    private String bodyPartExamined;
    private String seriesInstanceUID;
    private String seriesNumber;
    private String seriesDescription;
    private String studyInstanceUID;

    /**
     * Lombok generates no getter for a name already written here, so this method and each one
     * below is what callers and the generated toString see.
     */
    public String getSeriesDate() {
        return ModuleUtils.getString(seriesDate);
    }

    public String getSeriesTime() {
        return ModuleUtils.getString(seriesTime);
    }

    public String getModality() {
        return ModuleUtils.getString(modality);
    }

    public String getBodyPartExamined() {
        return ModuleUtils.getString(bodyPartExamined);
    }

    public String getSeriesInstanceUID() {
        return ModuleUtils.getString(seriesInstanceUID);
    }

    public String getSeriesNumber() {
        return ModuleUtils.getString(seriesNumber);
    }

    public String getSeriesDescription() {
        return ModuleUtils.getString(seriesDescription);
    }

    public String getStudyInstanceUID() {
        return ModuleUtils.getString(studyInstanceUID);
    }
}
