package com.ellerel.dicom;

import com.ellerel.dicom.types.PatientData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Return keys and result parsing per query level.
 */
public final class QueryLevel {

    /** Patient level keys, with the patient study attributes PatientData holds. */
    public static final List<Integer> PATIENT_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.PatientName,
            Tag.PatientID,
            Tag.IssuerOfPatientID,
            Tag.PatientBirthDate,
            Tag.PatientSex,
            Tag.PatientAge,
            Tag.PatientSize,
            Tag.PatientWeight));

    private QueryLevel() {
    }

    public static PatientData parsePatient(final Attributes item) {
        PatientData patient = new PatientData();
        patient.setPatientName(AbstractQuery.getPerson(item, Tag.PatientName));
        patient.setPatientID(AbstractQuery.getTagValue(item, Tag.PatientID));
        patient.setPatientIssuerOfPatientID(AbstractQuery.getTagValue(item, Tag.IssuerOfPatientID));
        patient.setPatientBirthDate(ServiceUtils.reformatDate(AbstractQuery.getTagValue(item, Tag.PatientBirthDate)));
        patient.setPatientSex(AbstractQuery.getTagValue(item, Tag.PatientSex));
        patient.setPatientAge(AbstractQuery.getTagValue(item, Tag.PatientAge));
        patient.setPatientSize(AbstractQuery.getTagValue(item, Tag.PatientSize));
        patient.setPatientWeight(AbstractQuery.getTagValue(item, Tag.PatientWeight));
        return patient;
    }
}
