/*
 * Gathers the values of one worklist entry into a single mutable bean: patient, order, requested
 * procedure and its scheduled steps. Lombok supplies the setters and toString. The hand-written
 * getters pass each string field through ModuleUtils.getString and create the three PersonData
 * fields and four lists on first read, returning the stored objects. Callers can therefore build
 * an entry by reading a getter and editing or adding to what it returns, without calling a setter
 * first.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.PersonData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Because Lombok's toString reads through the getters by default, printing a new instance replaces
 * all seven null object and list fields with empty ones.
 */
@Getter
@Setter
@ToString
public class WorklistData {

    private String studyAccessionNumber;

    private PersonData patientName;
    private PersonData referringPhysicianName;
    private List<ReferencedSQData> referencedStudySequence;
    private List<ReferencedSQData> referencedPatientSequence;
    private String patientID;
    private String patientIssuerOfPatientID;
    private String patientBirthDate;
    private String patientSex;
    private String patientWeight;
    private String medicalAlerts;
    private String allergies;
    private String pregnancyStatus;
    private String studyUID;
    private PersonData requestingPhysician;
    private String requestingService;
    private String requestedProcedureDescription;
    private List<CodeSQData> requestedProcedureCodeSequence;
    private String admissionID;
    private String specialNeeds;
    private String currentPatientLocation;
    private String patientState;
    /**
     * Each element is a full ScheduledSQData, so an entry can carry several scheduled steps, each
     * with its own physician name and protocol codes.
     */
    private List<ScheduledSQData> scheduledProcedureStepSequence;
    private String requestedProcedureID;
    private String requestedProcedurePriority;
    private String patientTransportArrangements;
    private String placerOrderNumberImagingServiceRequest;
    private String fillerOrderNumberImagingServiceRequest;
    private String confidentialityConstraintOnPatientDataDescription;
    private String additionalPatientHistory;
    private String admittingDiagnosesDescription;

    public String getStudyAccessionNumber() {
        return ModuleUtils.getString(studyAccessionNumber);
    }

    /**
     * Creates an empty PersonData on first call and stores it, so getPatientName() returns the
     * same object each time until a setter replaces it. Setting null makes the next read create a
     * fresh empty one.
     */
    public PersonData getPatientName() {
        if (patientName == null) {
            patientName = new PersonData();
        }
        return patientName;
    }

    public PersonData getReferringPhysicianName() {
        if (referringPhysicianName == null) {
            referringPhysicianName = new PersonData();
        }
        return referringPhysicianName;
    }

    /**
     * Returns the stored list itself, so getReferencedStudySequence().add(ref) on a new entry
     * leaves the field holding a one-element list that later reads see.
     */
    public List<ReferencedSQData> getReferencedStudySequence() {
        if (referencedStudySequence == null) {
            referencedStudySequence = new ArrayList<>();
        }
        return referencedStudySequence;
    }

    /**
     * Kept separate from the study list even though both hold ReferencedSQData, so items added
     * here never show up in getReferencedStudySequence.
     */
    public List<ReferencedSQData> getReferencedPatientSequence() {
        if (referencedPatientSequence == null) {
            referencedPatientSequence = new ArrayList<>();
        }
        return referencedPatientSequence;
    }

    public String getPatientID() {
        return ModuleUtils.getString(patientID);
    }

    public String getPatientIssuerOfPatientID() {
        return ModuleUtils.getString(patientIssuerOfPatientID);
    }

    public String getPatientBirthDate() {
        return ModuleUtils.getString(patientBirthDate);
    }

    public String getPatientSex() {
        return ModuleUtils.getString(patientSex);
    }

    public String getPatientWeight() {
        return ModuleUtils.getString(patientWeight);
    }

    public String getMedicalAlerts() {
        return ModuleUtils.getString(medicalAlerts);
    }

    public String getAllergies() {
        return ModuleUtils.getString(allergies);
    }

    public String getPregnancyStatus() {
        return ModuleUtils.getString(pregnancyStatus);
    }

    public String getStudyUID() {
        return ModuleUtils.getString(studyUID);
    }

    /**
     * Same lazy pattern as the name getters: the first read stores a new empty PersonData that
     * later calls return.
     */
    public PersonData getRequestingPhysician() {
        if (requestingPhysician == null) {
            requestingPhysician = new PersonData();
        }
        return requestingPhysician;
    }

    public String getRequestingService() {
        return ModuleUtils.getString(requestingService);
    }

    public String getRequestedProcedureDescription() {
        return ModuleUtils.getString(requestedProcedureDescription);
    }

    public List<CodeSQData> getRequestedProcedureCodeSequence() {
        if (requestedProcedureCodeSequence == null) {
            requestedProcedureCodeSequence = new ArrayList<>();
        }
        return requestedProcedureCodeSequence;
    }

    public String getAdmissionID() {
        return ModuleUtils.getString(admissionID);
    }

    public String getSpecialNeeds() {
        return ModuleUtils.getString(specialNeeds);
    }

    public String getCurrentPatientLocation() {
        return ModuleUtils.getString(currentPatientLocation);
    }

    public String getPatientState() {
        return ModuleUtils.getString(patientState);
    }

    /**
     * Lazily created like the other lists; adding a ScheduledSQData to the returned list is how
     * scheduled steps are attached to the entry.
     */
    public List<ScheduledSQData> getScheduledProcedureStepSequence() {
        if (scheduledProcedureStepSequence == null) {
            scheduledProcedureStepSequence = new ArrayList<>();
        }
        return scheduledProcedureStepSequence;
    }

    public String getRequestedProcedureID() {
        return ModuleUtils.getString(requestedProcedureID);
    }

    public String getRequestedProcedurePriority() {
        return ModuleUtils.getString(requestedProcedurePriority);
    }

    public String getPatientTransportArrangements() {
        return ModuleUtils.getString(patientTransportArrangements);
    }

    public String getPlacerOrderNumberImagingServiceRequest() {
        return ModuleUtils.getString(placerOrderNumberImagingServiceRequest);
    }

    public String getFillerOrderNumberImagingServiceRequest() {
        return ModuleUtils.getString(fillerOrderNumberImagingServiceRequest);
    }

    public String getConfidentialityConstraintOnPatientDataDescription() {
        return ModuleUtils.getString(confidentialityConstraintOnPatientDataDescription);
    }

    public String getAdditionalPatientHistory() {
        return ModuleUtils.getString(additionalPatientHistory);
    }

    public String getAdmittingDiagnosesDescription() {
        return ModuleUtils.getString(admittingDiagnosesDescription);
    }
}
