/*
 * Mutable holder for worklist query fields, built on BaseServiceDeviceData. Callers fill it
 * through the setters. The getters return the stored strings through Common.getString, except the
 * birth date, which goes through DateTimeUtils.escapeDate, so a getter may return something other
 * than what was set. toString reads through those same getters, so log output shows the processed
 * values rather than the raw fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;

/**
 * The two wildcard flags are kept separate from the name and ID strings. Nothing in this class
 * applies them, so using them is left to whoever builds the query from this object.
 */
public class WorklistServiceData extends BaseServiceDeviceData {

    private String studyUID;
    private String modality;
    private String patientName;
    /**
     * Plain boolean that stays false until setPatientNameWildCard is called, as does
     * patientIdWildCard below.
     */
    private boolean patientNameWildCard;
    private String patientID;
    private boolean patientIdWildCard;
    /**
     * Stored exactly as given. Only the getter applies DateTimeUtils.escapeDate, so the raw form
     * survives a set and is transformed on every read.
     */
    private String patientBirthDate;
    private String studyAccessionNumber;
    private String requestedProcedureID;
    private String scheduledAet;
    private String scheduledProcedureStepStartDate;
    private String rootModel;
    private String modelLevel;

    public String getModality() {
        return Common.getString(modality);
    }

    public String getPatientName() {
        return Common.getString(patientName);
    }

    public boolean isPatientNameWildCard() {
        return patientNameWildCard;
    }

    public String getPatientID() {
        return Common.getString(patientID);
    }

    public String getStudyUID() {
        return Common.getString(studyUID);
    }

    public boolean isPatientIdWildCard() {
        return patientIdWildCard;
    }

    public String getScheduledAet() {
        return Common.getString(scheduledAet);
    }

    public String getScheduledProcedureStepStartDate() {
        return Common.getString(scheduledProcedureStepStartDate);
    }

    public String getRootModel() {
        return Common.getString(rootModel);
    }

    public String getModelLevel() {
        return Common.getString(modelLevel);
    }

    /**
     * Unlike the other string getters, this one does not go through Common.getString, so whatever
     * escapeDate returns for a null or empty field is passed on unchanged.
     */
    public String getPatientBirthDate() {
        return DateTimeUtils.escapeDate(patientBirthDate);
    }

    public String getStudyAccessionNumber() {
        return Common.getString(studyAccessionNumber);
    }

    public String getRequestedProcedureID() {
        return Common.getString(requestedProcedureID);
    }

    public void setStudyUID(String studyUID) {
        this.studyUID = studyUID;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPatientNameWildCard(boolean patientNameWildCard) {
        this.patientNameWildCard = patientNameWildCard;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public void setPatientIdWildCard(boolean patientIdWildCard) {
        this.patientIdWildCard = patientIdWildCard;
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public void setStudyAccessionNumber(String studyAccessionNumber) {
        this.studyAccessionNumber = studyAccessionNumber;
    }

    public void setRequestedProcedureID(String requestedProcedureID) {
        this.requestedProcedureID = requestedProcedureID;
    }

    public void setScheduledAet(String scheduledAet) {
        this.scheduledAet = scheduledAet;
    }

    public void setScheduledProcedureStepStartDate(String scheduledProcedureStepStartDate) {
        this.scheduledProcedureStepStartDate = scheduledProcedureStepStartDate;
    }

    public void setRootModel(String rootModel) {
        this.rootModel = rootModel;
    }

    public void setModelLevel(String modelLevel) {
        this.modelLevel = modelLevel;
    }

    @Override
    public String toString() {
        // Each value is taken from its getter, not the field, so, for example, the birth date
        // appears here in escaped form.
        return "WorklistServiceData(" +
                "studyUID=" + getStudyUID() +
                ", modality=" + getModality() +
                ", patientName=" + getPatientName() +
                ", patientNameWildCard=" + isPatientNameWildCard() +
                ", patientID=" + getPatientID() +
                ", patientIdWildCard=" + isPatientIdWildCard() +
                ", patientBirthDate=" + getPatientBirthDate() +
                ", studyAccessionNumber=" + getStudyAccessionNumber() +
                ", requestedProcedureID=" + getRequestedProcedureID() +
                ", scheduledAet=" + getScheduledAet() +
                ", scheduledProcedureStepStartDate=" + getScheduledProcedureStepStartDate() +
                ", rootModel=" + getRootModel() +
                ", modelLevel=" + getModelLevel() +
                ")";
    }
}
