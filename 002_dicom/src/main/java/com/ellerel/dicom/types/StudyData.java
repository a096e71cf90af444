/*
 * Holds one study's identifying and descriptive values as a mutable bean. String getters pass
 * their fields through ModuleUtils.getString, while the referring physician name is created empty
 * on first read so callers can fill it in place.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.PersonData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class StudyData {

    private String studyDate;
    private String studyTime;
    private String studyAccessionNumber;
    private PersonData referringPhysicianName;
    private String studyDescription;
    private String studyInstanceUID;
    private String studyID;
    private String modalitiesInStudy;

    public String getStudyDate() {
        return ModuleUtils.getString(studyDate);
    }

    public String getStudyTime() {
        return ModuleUtils.getString(studyTime);
    }

    public String getStudyAccessionNumber() {
        return ModuleUtils.getString(studyAccessionNumber);
    }

    /**
     * Stores the new PersonData in the field before returning it, so two calls return the same
     * object. Lombok's generated toString, which reads through getters, also creates it.
     */
    public PersonData getReferringPhysicianName() {
        if (referringPhysicianName == null) {
            referringPhysicianName = new PersonData();
        }
        return referringPhysicianName;
    }

    public String getStudyDescription() {
        return ModuleUtils.getString(studyDescription);
    }

    public String getStudyInstanceUID() {
        return ModuleUtils.getString(studyInstanceUID);
    }

    public String getStudyID() {
        return ModuleUtils.getString(studyID);
    }

    public String getModalitiesInStudy() {
        return ModuleUtils.getString(modalitiesInStudy);
    }
}
