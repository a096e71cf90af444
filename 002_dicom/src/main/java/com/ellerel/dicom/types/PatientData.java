package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.PersonData;

/**
 * Mutable holder of patient demographics: the identifier and its issuer, birth date, age, size,
 * weight and sex as strings, and a name held as a PersonData. The string setters store values as
 * given, and the getters route through ModuleUtils.getString. getPatientName creates an empty
 * PersonData on first use, so callers can fill the name in place.
 */
public class PatientData {

    private String patientID;
    private String patientIssuerOfPatientID;
    /**
     * Birth date, age, size and weight are kept as raw strings; no setter parses or checks their
     * format.
     */
    private String patientBirthDate;
    private String patientAge;
    private String patientSize;
    private String patientWeight;
    private String patientSex;
    /**
     * Null until getPatientName or setPatientName is first called.
     */
    private PersonData patientName;

    public String getPatientID() {
        return ModuleUtils.getString(patientID);
    }

    public String getPatientSex() {
        return ModuleUtils.getString(patientSex);
    }

    public String getPatientIssuerOfPatientID() {
        return ModuleUtils.getString(patientIssuerOfPatientID);
    }

    public String getPatientBirthDate() {
        return ModuleUtils.getString(patientBirthDate);
    }

    public String getPatientAge() {
        return ModuleUtils.getString(patientAge);
    }

    public String getPatientSize() {
        return ModuleUtils.getString(patientSize);
    }

    public String getPatientWeight() {
        return ModuleUtils.getString(patientWeight);
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public PersonData getPatientName() {
        // The first call creates and stores an empty PersonData, and the returned object is the
        // field itself, so edits to it change this patient; after setPatientName(null) the next
        // call creates a new empty one.
        if (patientName == null) {
            patientName = new PersonData();
        }
        return patientName;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public void setPatientIssuerOfPatientID(String patientIssuerOfPatientID) {
        this.patientIssuerOfPatientID = patientIssuerOfPatientID;
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public void setPatientSize(String patientSize) {
        this.patientSize = patientSize;
    }

    public void setPatientWeight(String patientWeight) {
        this.patientWeight = patientWeight;
    }

    public void setPatientName(PersonData patientName) {
        this.patientName = patientName;
    }

    @Override
    public String toString() {
        // Because this calls getPatientName, printing a patient whose name was never set also
        // creates and stores an empty PersonData.
        return "PatientData(patientID=" + this.getPatientID() + ", patientIssuerOfPatientID=" + this.getPatientIssuerOfPatientID() + ", patientBirthDate=" + this.getPatientBirthDate() + ", patientAge=" + this.getPatientAge() + ", patientSize=" + this.getPatientSize() + ", patientWeight=" + this.getPatientWeight() + ", patientSex=" + this.getPatientSex() + ", patientName=" + this.getPatientName() + ")";
    }

}
