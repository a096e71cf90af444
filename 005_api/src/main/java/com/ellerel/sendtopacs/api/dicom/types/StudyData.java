/*
 * Adds the station and institution names and an optional worklist to the inherited patient and
 * study attributes. The names pass through Common.getString, and the worklist is returned as
 * stored.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;
import com.ellerel.utils.Common;

/**
 * Study data class extending base attributes with station and worklist information
 */
public class StudyData extends BaseAttributeData {
    
    private String stationName;
    
    private String institutionName;
    
    /**
     * Not created on read, so it stays null until setWorklist is called.
     */
    private WorklistData worklist;

    public String getStationName() {
        return Common.getString(stationName);
    }

    public String getInstitutionName() {
        return Common.getString(institutionName);
    }

    public WorklistData getWorklist() {
        return worklist;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public void setWorklist(WorklistData worklist) {
        this.worklist = worklist;
    }

    /**
     * Prints only the three fields of this class; the inherited patient and study attributes are
     * left out.
     */
    @Override
    public String toString() {
        return "StudyData(" +
               "stationName=" + getStationName() + 
               ", institutionName=" + getInstitutionName() + 
               ", worklist=" + getWorklist() + 
               ")";
    }
}
