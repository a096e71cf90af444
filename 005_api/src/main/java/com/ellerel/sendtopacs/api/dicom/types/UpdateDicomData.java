/*
 * Describes one set of DICOM tag changes and the file ids they apply to. It repeats the patient
 * and study fields of BaseAttributeData but does not extend it, and it adds an anonymize flag and
 * an optional worklist. Its getters return fields unchanged instead of passing them through
 * Common.getString, so a field that was never set reads as null. Only the file id list is created
 * on first read.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.List;

/**
 * DICOM update data class containing attributes to update in DICOM files
 */
public class UpdateDicomData {
    
    /**
     * Ids of the files these tag values are written to; null until set or first read through
     * getFileIds.
     */
    private List<String> fileIds;
    
    private String charset;
    
    private String accessionNumber;
    
    private String patientId;
    
    /**
     * Unlike BaseAttributeData, the patient name is not created on read, so it stays null when no
     * name was given.
     */
    private PersonData patientName;
    
    private String patientBirthDate;
    
    private String patientSex;
    
    private String studyUid;
    
    private String studyId;
    
    private String studyDate;
    
    private String studyTime;
    
    private String studyDescription;
    
    /**
     * Defaults to false when never set.
     */
    private boolean anonymize;
    
    private WorklistData worklist;

    /**
     * List of fileIds for which we need to update/replace the DICOM tags
     */
    public List<String> getFileIds() {
        // Creates an empty ArrayList on the first read and stores it, so ids added to the returned
        // list stay on this object.
        return fileIds == null ? fileIds = new ArrayList<>() : fileIds;
    }

    /**
     * Returns the raw field, so an unset charset reads as null; the other string getters below
     * work the same way.
     */
    public String getCharset() {
        return charset;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public String getPatientId() {
        return patientId;
    }

    public PersonData getPatientName() {
        return patientName;
    }

    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public String getStudyUid() {
        return studyUid;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public boolean isAnonymize() {
        return anonymize;
    }

    public WorklistData getWorklist() {
        return worklist;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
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

    public void setAnonymize(boolean anonymize) {
        this.anonymize = anonymize;
    }

    public void setWorklist(WorklistData worklist) {
        this.worklist = worklist;
    }

    /**
     * Calls getFileIds, so printing creates and stores the file id list if it is still null; other
     * unset fields print as "null".
     */
    @Override
    public String toString() {
        return "UpdateDicomData(" +
               "fileIds=" + getFileIds() + 
               ", charset=" + getCharset() + 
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
               ", anonymize=" + isAnonymize() + 
               ", worklist=" + getWorklist() + 
               ")";
    }
}
