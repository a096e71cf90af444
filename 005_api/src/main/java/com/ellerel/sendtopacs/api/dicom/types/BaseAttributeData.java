/*
 * Holds the patient and study attributes shared by study and DICOM conversion data, stored as
 * plain fields behind getters and setters. String getters pass each field through Common.getString
 * instead of returning it as stored. The patient name is created on first read, so a read can
 * change the object's state. StudyData and BaseDicomData extend this class and inherit these
 * fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.utils.Common;

/**
 * Base attribute data class containing common medical attributes
 */
public class BaseAttributeData {
    
    /**
     * Character set name kept next to the patient and study values, stored as a plain string with
     * no check on its value.
     */
    private String charset;
    
    private String accessionNumber;
    
    private String patientId;
    
    /**
     * Structured person name, not a string, so it is not passed through Common.getString like the
     * other attributes.
     */
    private PersonData patientName;
    
    /**
     * Dates and times are stored as strings exactly as set; no format is checked or parsed here.
     */
    private String patientBirthDate;
    
    private String patientSex;
    
    private String studyUid;
    
    private String studyId;
    
    private String studyDate;
    
    private String studyTime;
    
    private String studyDescription;

    /**
     * Each String getter returns Common.getString applied to its field, so callers get the
     * helper's result rather than the raw field.
     */
    public String getCharset() {
        return Common.getString(charset);
    }

    public String getAccessionNumber() {
        return Common.getString(accessionNumber);
    }

    public String getPatientId() {
        return Common.getString(patientId);
    }

    /**
     * Lazily creates an empty PersonData on the first read and stores it in the field, so repeated
     * calls return the same instance and later changes to it stay on this object. A null passed to
     * setPatientName is replaced on the next read.
     */
    public PersonData getPatientName() {
        return patientName == null ? patientName = new PersonData() : patientName;
    }

    public String getPatientBirthDate() {
        return Common.getString(patientBirthDate);
    }

    public String getPatientSex() {
        return Common.getString(patientSex);
    }

    public String getStudyUid() {
        return Common.getString(studyUid);
    }

    public String getStudyId() {
        return Common.getString(studyId);
    }

    public String getStudyDate() {
        return Common.getString(studyDate);
    }

    public String getStudyTime() {
        return Common.getString(studyTime);
    }

    public String getStudyDescription() {
        return Common.getString(studyDescription);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setPatientName(PersonData patientName) {
        this.patientName = patientName;
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public void setStudyUid(String studyUid) {
        this.studyUid = studyUid;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    /**
     * Builds the text through the getters, so printing an object with no patient name also creates
     * and stores an empty PersonData.
     */
    @Override
    public String toString() {
        return "BaseAttributeData(" +
               "charset=" + getCharset() + 
               ", accessionNumber=" + getAccessionNumber() + 
               ", patientId=" + getPatientId() + 
               ", patientName=" + getPatientName() + 
               ", patientBirthDate=" + getPatientBirthDate() + 
               ", patientSex=" + getPatientSex() + 
               ", studyUid=" + getStudyUid() + 
               ", studyId=" + getStudyId() + 
               ", studyDate=" + getStudyDate() + 
               ", studyTime=" + getStudyTime() + 
               ", studyDescription=" + getStudyDescription() + 
               ")";
    }
}
