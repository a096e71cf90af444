package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;

import java.nio.file.Path;

/**
 * Record of one received object: the Path where it was stored, plus strings for the study-received
 * value, the SOP instance UID and the source AE title. Setters store values as given. String
 * getters go through ModuleUtils.getString, while getFilePath returns the raw Path, which stays
 * null until setFilePath is called.
 */
public class ReceivedData {

    private Path filePath;
    private String studyReceived;
    private String sopInstanceUID;
    private String studySourceAET;

    public String getStudyReceived() {
        return ModuleUtils.getString(this.studyReceived);
    }

    public String getSopInstanceUID() {
        return ModuleUtils.getString(this.sopInstanceUID);
    }

    public String getStudySourceAET() {
        return ModuleUtils.getString(this.studySourceAET);
    }

    public void setFilePath(Path filePath) {
        this.filePath = filePath;
    }

    public void setStudyReceived(String studyReceived) {
        this.studyReceived = studyReceived;
    }

    public void setSopInstanceUID(String sopInstanceUID) {
        this.sopInstanceUID = sopInstanceUID;
    }

    public void setStudySourceAET(String studySourceAET) {
        this.studySourceAET = studySourceAET;
    }

    public Path getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        // Uses the getters, so the Path is printed raw while the strings pass through
        // ModuleUtils.getString.
        return "ReceivedData(filePath=" + this.getFilePath() + ", studyReceived=" + this.getStudyReceived() + ", sopInstanceUID=" + this.getSopInstanceUID() + ", studySourceAET=" + this.getStudySourceAET() + ")";
    }

}
