/*
 * Builds and runs a Modality Worklist C-FIND query, maps each returned dataset into a
 * WorklistData, and checks or prunes WorklistData values against module and macro setters. The
 * constructor registers return keys on the base class's template tags, including the first item of
 * each nested sequence, and the fluent setters then fill search values either at the top level or
 * inside the first Scheduled Procedure Step item. getQueryResult picks the MWL information model
 * when none is set and defers to the base class, while parse supplies the per-item mapping. The
 * validation half feeds each value to a throwaway module setter through getError, which turns a
 * thrown exception into a message. checkWorklistErrors collects those messages;
 * removeInvalidWorklistItems instead blanks the failing values or removes the failing items in
 * place.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.PatientStudyModule;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worklist-specific query: the generic base class is parameterised with WorklistData as the result
 * type and this class as the fluent return type, so every setter can return this.
 */
public class WorklistQuery extends AbstractQuery<WorklistData, WorklistQuery> {

    private static final Logger LOG = LoggerFactory.getLogger(WorklistQuery.class);
    /**
     * Top-level return keys for the worklist request; the sequence tags listed here get their
     * item-level keys from REF_RETURN_KEYS, CODE_RETURN_KEYS and SPS_RETURN_KEYS in the
     * constructor.
     */
    public static final List<Integer> RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.AccessionNumber,
            Tag.ReferringPhysicianName,
            Tag.ReferencedStudySequence,
            Tag.ReferencedPatientSequence,
            Tag.PatientName,
            Tag.PatientID,
            Tag.IssuerOfPatientID,
            Tag.PatientBirthDate,
            Tag.PatientSex,
            Tag.PatientWeight,
            Tag.MedicalAlerts,
            Tag.Allergies,
            Tag.AdditionalPatientHistory,
            Tag.PregnancyStatus,
            Tag.StudyInstanceUID,
            Tag.RequestingPhysician,
            Tag.RequestingService,
            Tag.RequestedProcedureDescription,
            Tag.RequestedProcedureCodeSequence,
            Tag.AdmissionID,
            Tag.SpecialNeeds,
            Tag.CurrentPatientLocation,
            Tag.PatientState,
            Tag.ScheduledProcedureStepSequence,
            Tag.RequestedProcedureID,
            Tag.RequestedProcedurePriority,
            Tag.PatientTransportArrangements,
            Tag.PlacerOrderNumberImagingServiceRequest,
            Tag.FillerOrderNumberImagingServiceRequest,
            Tag.ConfidentialityConstraintOnPatientDataDescription,
            Tag.AdmittingDiagnosesDescription)
    );
    /**
     * Item keys requested inside both the Referenced Study Sequence and the Referenced Patient
     * Sequence.
     */
    public static final List<Integer> REF_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.ReferencedSOPClassUID,
            Tag.ReferencedSOPInstanceUID)
    );
    /**
     * Code item keys, shared by the Requested Procedure Code Sequence and the nested Scheduled
     * Protocol Code Sequence.
     */
    public static final List<Integer> CODE_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.CodeValue,
            Tag.CodingSchemeDesignator,
            Tag.CodingSchemeVersion,
            Tag.CodeMeaning)
    );
    /**
     * Keys requested inside the first Scheduled Procedure Step item, including the nested protocol
     * code sequence that the constructor fills with CODE_RETURN_KEYS.
     */
    public static final List<Integer> SPS_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.Modality,
            Tag.RequestedContrastAgent,
            Tag.ScheduledStationAETitle,
            Tag.ScheduledProcedureStepStartDate,
            Tag.ScheduledProcedureStepStartTime,
            Tag.ScheduledPerformingPhysicianName,
            Tag.ScheduledProcedureStepDescription,
            Tag.ScheduledProtocolCodeSequence,
            Tag.ScheduledProcedureStepID,
            Tag.ScheduledStationName,
            Tag.ScheduledProcedureStepLocation,
            Tag.PreMedication,
            Tag.ScheduledProcedureStepStatus)
    );
    /**
     * Pattern used to turn a stored date back into DICOM DA form before it is validated, because
     * parsing stores dates in reformatted form.
     */
    private static final String DA_PATTERN = "yyyyMMdd";

    /**
     * The top-level keys must be set first: every later get(0) relies on setAttributes having left
     * each listed sequence with at least one item. Moving those calls above it would make the
     * index lookups fail.
     */
    public WorklistQuery(ConnectionConfig config) {
        super(config);
        Attributes tags = getTags();
        setAttributes(tags, RETURN_KEYS);
        setAttributes(tags.getSequence(Tag.ReferencedStudySequence).get(0), REF_RETURN_KEYS);
        setAttributes(tags.getSequence(Tag.ReferencedPatientSequence).get(0), REF_RETURN_KEYS);
        setAttributes(tags.getSequence(Tag.RequestedProcedureCodeSequence).get(0), CODE_RETURN_KEYS);
        Attributes stepItem = getScheduledProcedureStepItem(tags);
        setAttributes(stepItem, SPS_RETURN_KEYS);
        setAttributes(stepItem.getSequence(Tag.ScheduledProtocolCodeSequence).get(0),
                CODE_RETURN_KEYS);
    }

    /**
     * Only the first step item is used, so all step-level search keys go into that single item.
     */
    private Attributes getScheduledProcedureStepItem(Attributes tags) {
        return tags.getSequence(Tag.ScheduledProcedureStepSequence).get(0);
    }

    /**
     * Modality is a step-level attribute, so it is matched inside the Scheduled Procedure Step
     * item rather than at the top level.
     */
    public WorklistQuery setModality(String modality) {
        Attributes stepItem = getScheduledProcedureStepItem(getTags());
        setSearchAttribute(stepItem, Tag.Modality, modality);
        LOG.debug("Set search key by Modality:{}", modality);
        return this;
    }

    /**
     * Accession Number is a top-level key, so it uses the single-argument setSearchAttribute that
     * targets the root dataset.
     */
    public WorklistQuery setAccessionNumber(String number) {
        setSearchAttribute(Tag.AccessionNumber, number);
        LOG.debug("Set search key by AccessionNumber:{}", number);
        return this;
    }

    /**
     * Requested Procedure ID is also a top-level key, not a step-level one.
     */
    public WorklistQuery setRequestProcedureID(String id) {
        setSearchAttribute(Tag.RequestedProcedureID, id);
        LOG.debug("Set search key by RequestedProcedureID:{}", id);
        return this;
    }

    /**
     * The station AE title is matched per scheduled step, so it goes into the step item.
     */
    public WorklistQuery setScheduledStationAETitle(String title) {
        Attributes stepItem = getScheduledProcedureStepItem(getTags());
        setSearchAttribute(stepItem, Tag.ScheduledStationAETitle, title);
        LOG.debug("Set search key by ScheduledStationAETitle:{}", title);
        return this;
    }

    /**
     * The date is first passed through ServiceUtils.escapeDate, and that processed value is both
     * stored as the search key and logged.
     */
    public WorklistQuery setScheduledProcedureStepStartDate(String startDate) {
        startDate = ServiceUtils.escapeDate(startDate);
        Attributes stepItem = getScheduledProcedureStepItem(getTags());
        setSearchAttribute(stepItem, Tag.ScheduledProcedureStepStartDate, startDate);
        LOG.debug("Set search key by ScheduledProcedureStepStartDate:{}", startDate);
        return this;
    }

    /**
     * Same pattern as the start date, with ServiceUtils.escapeTime applied before the value is
     * stored in the step item.
     */
    public WorklistQuery setScheduledProcedureStepStartTime(String startTime) {
        startTime = ServiceUtils.escapeTime(startTime);
        Attributes stepItem = getScheduledProcedureStepItem(getTags());
        setSearchAttribute(stepItem, Tag.ScheduledProcedureStepStartTime, startTime);
        LOG.debug("Set search key by ScheduledProcedureStepStartTime:{}", startTime);
        return this;
    }


    /**
     * Delegates to the static mapper so that code without a query instance can convert datasets
     * the same way.
     */
    @Override
    public WorklistData parse(Attributes item) {
        return parseWorklist(item);
    }

    /**
     * Plain string tags go through getTagValue and person-name tags through getPerson. The birth
     * date is passed through ServiceUtils.reformatDate, which is why the checks below convert it
     * back with DA_PATTERN. Sequence fields come from the helpers below, which return an empty
     * list rather than null when nothing is present.
     */
    public static WorklistData parseWorklist(Attributes item) {
        WorklistData wl = new WorklistData();
        wl.setStudyAccessionNumber(item.getString(Tag.AccessionNumber));
        wl.setReferringPhysicianName(getPerson(item, Tag.ReferringPhysicianName));
        wl.setReferencedStudySequence(getReferencedSQ(item, Tag.ReferencedStudySequence));
        wl.setReferencedPatientSequence(getReferencedSQ(item, Tag.ReferencedPatientSequence));
        wl.setPatientName(getPerson(item, Tag.PatientName));
        wl.setPatientID(getTagValue(item, Tag.PatientID));
        wl.setPatientIssuerOfPatientID(getTagValue(item, Tag.IssuerOfPatientID));
        wl.setPatientBirthDate(ServiceUtils.reformatDate(getTagValue(item, Tag.PatientBirthDate)));
        wl.setPatientSex(getTagValue(item, Tag.PatientSex));
        wl.setPatientWeight(getTagValue(item, Tag.PatientWeight));
        wl.setMedicalAlerts(getTagValue(item, Tag.MedicalAlerts));
        wl.setAllergies(getTagValue(item, Tag.Allergies));
        wl.setAdditionalPatientHistory(getTagValue(item, Tag.AdditionalPatientHistory));
        wl.setPregnancyStatus(getTagValue(item, Tag.PregnancyStatus));
        wl.setStudyUID(getTagValue(item, Tag.StudyInstanceUID));
        wl.setRequestingPhysician(getPerson(item, Tag.RequestingPhysician));
        wl.setRequestingService(getTagValue(item, Tag.RequestingService));
        wl.setRequestedProcedureDescription(getTagValue(item, Tag.RequestedProcedureDescription));
        wl.setRequestedProcedureCodeSequence(getCodeSQ(item, Tag.RequestedProcedureCodeSequence));
        wl.setAdmissionID(getTagValue(item, Tag.AdmissionID));
        wl.setSpecialNeeds(getTagValue(item, Tag.SpecialNeeds));
        wl.setCurrentPatientLocation(getTagValue(item, Tag.CurrentPatientLocation));
        wl.setPatientState(getTagValue(item, Tag.PatientState));
        wl.setScheduledProcedureStepSequence(getScheduledSQ(item));
        wl.setRequestedProcedureID(getTagValue(item, Tag.RequestedProcedureID));
        wl.setAdmittingDiagnosesDescription(getTagValue(item, Tag.AdmittingDiagnosesDescription));
        wl.setRequestedProcedurePriority(getTagValue(item, Tag.RequestedProcedurePriority));
        wl.setPatientTransportArrangements(getTagValue(item, Tag.PatientTransportArrangements));
        wl.setPlacerOrderNumberImagingServiceRequest(getTagValue(item,
                Tag.PlacerOrderNumberImagingServiceRequest));
        wl.setFillerOrderNumberImagingServiceRequest(getTagValue(item,
                Tag.FillerOrderNumberImagingServiceRequest));
        wl.setConfidentialityConstraintOnPatientDataDescription(getTagValue(item,
                Tag.ConfidentialityConstraintOnPatientDataDescription));
        return wl;
    }

    /**
     * Builds one ReferencedSQData per sequence item and keeps it only when isEmpty is false. For
     * example, a sequence with two items, one carrying both UIDs and one carrying neither, yields
     * a one-element list. A missing dataset or sequence gives an empty, modifiable ArrayList.
     */
    private static List<ReferencedSQData> getReferencedSQ(Attributes data, int tagSQKey) {
        List<ReferencedSQData> items = new ArrayList<>();
        if (ModuleUtils.isEmpty(data)) {
            return items;
        }
        Sequence sqItems = data.getSequence(tagSQKey);
        if (ModuleUtils.isEmpty(sqItems)) {
            return items;
        }
        for (Attributes item : sqItems) {
            ReferencedSQData itemData = new ReferencedSQData();
            itemData.setReferencedSOPInstanceUID(getTagValue(item, Tag.ReferencedSOPInstanceUID));
            itemData.setReferencedSOPClassUID(getTagValue(item, Tag.ReferencedSOPClassUID));
            if (!itemData.isEmpty()) {
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * Same shape as getReferencedSQ, but for code items: all four code fields are read, and items
     * that isEmpty reports as empty are dropped.
     */
    private static List<CodeSQData> getCodeSQ(Attributes data, int tagSQKey) {
        List<CodeSQData> items = new ArrayList<>();
        if (ModuleUtils.isEmpty(data)) {
            return items;
        }
        Sequence sqItems = data.getSequence(tagSQKey);
        if (ModuleUtils.isEmpty(sqItems)) {
            return items;
        }
        for (Attributes item : sqItems) {
            CodeSQData itemData = new CodeSQData();
            itemData.setCodeMeaning(getTagValue(item, Tag.CodeMeaning));
            itemData.setCodeValue(getTagValue(item, Tag.CodeValue));
            itemData.setCodingSchemeDesignator(getTagValue(item, Tag.CodingSchemeDesignator));
            itemData.setCodingSchemeVersion(getTagValue(item, Tag.CodingSchemeVersion));
            if (!itemData.isEmpty()) {
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * Maps every Scheduled Procedure Step item. The start date and time are reformatted with
     * ServiceUtils; removeInvalidWorklistItems later converts them back with DA_PATTERN and HHmmss
     * before validating.
     */
    private static List<ScheduledSQData> getScheduledSQ(Attributes data) {
        List<ScheduledSQData> items = new ArrayList<>();
        if (ModuleUtils.isEmpty(data)) {
            return items;
        }
        Sequence sqItems = data.getSequence(Tag.ScheduledProcedureStepSequence);
        if (ModuleUtils.isEmpty(sqItems)) {
            return items;
        }
        for (Attributes item : sqItems) {
            ScheduledSQData itemData = new ScheduledSQData();
            itemData.setModality(getTagValue(item, Tag.Modality));
            itemData.setRequestedContrastAgent(getTagValue(item, Tag.RequestedContrastAgent));
            itemData.setScheduledStationAETitle(getTagValue(item, Tag.ScheduledStationAETitle));
            itemData.setScheduledProcedureStepStartDate(ServiceUtils.reformatDate(
                    getTagValue(item, Tag.ScheduledProcedureStepStartDate)));
            itemData.setScheduledProcedureStepStartTime(ServiceUtils.reformatTime(
                    getTagValue(item, Tag.ScheduledProcedureStepStartTime)));
            itemData.setScheduledPerformingPhysicianName(getPerson(item, Tag.ScheduledPerformingPhysicianName));
            itemData.setScheduledProcedureStepDescription(getTagValue(item, Tag.ScheduledProcedureStepDescription));
            itemData.setScheduledProcedureStepID(getTagValue(item, Tag.ScheduledProcedureStepID));
            itemData.setScheduledStationName(getTagValue(item, Tag.ScheduledStationName));
            itemData.setScheduledProcedureStepLocation(getTagValue(item, Tag.ScheduledProcedureStepLocation));
            itemData.setPreMedication(getTagValue(item, Tag.PreMedication));
            itemData.setScheduledProcedureStepStatus(getTagValue(item, Tag.ScheduledProcedureStepStatus));
            // The protocol code setter is called only when the item actually holds that sequence;
            // otherwise ScheduledSQData keeps whatever value it starts with.
            if (item.contains(Tag.ScheduledProtocolCodeSequence)) {
                itemData.setScheduledProtocolCodeSequence(getCodeSQ(item, Tag.ScheduledProtocolCodeSequence));
            }
            // Steps that isEmpty reports as empty are not returned, so a returned list holds only
            // steps with some content.
            if (!itemData.isEmpty()) {
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * A second call while a query is still active fails at once rather than starting a parallel
     * query.
     */
    @Override
    public List<WorklistData> getQueryResult() {
        if (isActive()) {
            throw new DicomToolServiceException(
                    "Find worklist query in progress");
        }
        
        // MWL is chosen with CFind.IVR_LE_FIRST only when the C-FIND has no presentation context
        // for any InformationModel. A model set explicitly by the caller beforehand is therefore
        // kept.
        if (!getCfind().hasPcAnyModel(InformationModel.values())) {
            setInformationModel(InformationModel.MWL, CFind.IVR_LE_FIRST);
        }
        
        List<WorklistData> result = super.getQueryResult();
        LOG.debug("Find worklist result size:{}", result.size());
        return result;
    }

    /**
     * Appends the message from getError only when it is non-empty, so successful calls leave the
     * list unchanged.
     */
    public static void setError(List<String> errors, Runnable call) {
        String message = getError(call);
        if (!ModuleUtils.isEmpty(message)) {
            errors.add(message);
        }
    }

    /**
     * Returns "" when the call completes. When it throws an Exception, the message of the cause is
     * returned if there is a cause, otherwise the exception's own message, and the exception is
     * logged at trace level.
     */
    public static String getError(Runnable call) {
        try {
            call.run();
            return "";

        } catch (Exception e) {
            String message = "";
            if (e.getCause() != null) {
                message = e.getCause().getMessage();
            } else {
                message = e.getMessage();
            }
            LOG.trace(message, e);
            return message;
        }
    }

    /**
     * Validation-only pass: the WorklistData is not modified, and each group of fields is fed to a
     * fresh module or macro whose setters throw on invalid input. Messages come back in a fixed
     * order: patient, referenced patient, study, requested procedure code, referenced study,
     * patient-study, then series and step data. A null input gives an empty list.
     */
    public static List<String> checkWorklistErrors(WorklistData wl) {
        List<String> errors = new ArrayList<>();
        if (wl == null) {
            return errors;
        }
        {
            // The module serves only as a validator; clear() afterwards discards whatever values
            // its setters stored.
            PatientModule patient = new PatientModule();
            setError(errors, () -> patient.setPatientName(wl.getPatientName()));

            setError(errors, () -> patient.setID(wl.getPatientID()));

            // The stored birth date is converted back to yyyyMMdd first, because the setter checks
            // the DICOM form rather than the form produced by parseWorklist.
            setError(errors, () -> patient.setBirthDate(ServiceUtils.reformatDate(
                    wl.getPatientBirthDate(), DA_PATTERN)));

            setError(errors, () -> patient.setSex(wl.getPatientSex()));

            setError(errors, () -> patient.setIssuerOfPatientID(wl.getPatientIssuerOfPatientID()));
            patient.clear();
        }
        checkSOPInstanceReferenceMacroErrors(errors,
                wl.getReferencedPatientSequence(), "Referenced Patient Sequence");
        {
            GeneralStudyModule study = new GeneralStudyModule();
            setError(errors, () -> study.setUIDStrict(wl.getStudyUID()));

            setError(errors, () -> study.setAccessionNumber(wl.getStudyAccessionNumber()));

            setError(errors, () -> study.setReferringPhysicianName(wl.getReferringPhysicianName()));
            study.clear();
        }
        // Each requested procedure code item is checked separately, so two invalid items produce
        // two sets of messages.
        checkBasicCodeMacroErrors(errors,
                wl.getRequestedProcedureCodeSequence(), "Requested Procedure Code Sequence");
        checkSOPInstanceReferenceMacroErrors(errors,
                wl.getReferencedStudySequence(), "Referenced Study Sequence");
        {
            PatientStudyModule patientStudy = new PatientStudyModule();
            setError(errors, () -> patientStudy.setPatientWeight(wl.getPatientWeight()));

            setError(errors, () -> patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts()));

            setError(errors, () -> patientStudy.setPatientAllergies(wl.getAllergies()));

            setError(errors, () -> patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus()));

            setError(errors, () -> patientStudy.setPatientState(wl.getPatientState()));

            setError(errors, () -> patientStudy.setPatientAdmissionID(wl.getAdmissionID()));

            setError(errors, () -> patientStudy.setAdditionalPatientHistory(wl.getAdditionalPatientHistory()));

            setError(errors, () -> patientStudy.setAdmittingDiagnosesDescription(wl.getAdmittingDiagnosesDescription()));
            patientStudy.clear();
        }
        {
            // One series module is shared across all steps. The protocol name is checked against
            // the requested procedure description, and each step's modality is checked against the
            // same instance.
            GeneralSeriesModule series = new GeneralSeriesModule();
            setError(errors, () -> series.setProtocolName(wl.getRequestedProcedureDescription()));

            List<ScheduledSQData> items = wl.getScheduledProcedureStepSequence();
            // The request-level ID and description are checked again for every step. For example,
            // with three steps and an invalid Requested Procedure ID, the same message appears
            // three times.
            for (ScheduledSQData item : items) {
                RequestAttributesMacro macro = new RequestAttributesMacro("Scheduled Procedure Step Sequence");
                setError(errors, () -> macro.setRequestedProcedureID(wl.getRequestedProcedureID()));

                setError(errors, () -> macro.setRequestedProcedureDescription(wl.getRequestedProcedureDescription()));

                setError(errors, () -> macro.setScheduledProcedureStepID(item.getScheduledProcedureStepID()));

                setError(errors, () -> macro.setScheduledProcedureStepDescription(item.getScheduledProcedureStepDescription()));
                // Drops the values the macro stored before moving to the next step; the macro
                // itself is rebuilt on each iteration.
                macro.getTags().clear();

                checkBasicCodeMacroErrors(errors,
                        item.getScheduledProtocolCodeSequence(), "Scheduled Protocol Code Sequence");

                setError(errors, () -> series.setModality(item.getModality()));
            }
            series.clear();
        }
        return errors;
    }

    /**
     * Each referenced item gets its own macro built with the sequence name, and the two UIDs are
     * checked independently, so one item can add zero, one or two messages.
     */
    public static void checkSOPInstanceReferenceMacroErrors(List<String> errors,
            Collection<ReferencedSQData> items, String name) {
        items.forEach(item -> {
            SOPInstanceReferenceMacro data = new SOPInstanceReferenceMacro(name);
            setError(errors, () -> data.setReferencedSOPClassUID(item.getReferencedSOPClassUID()));

            setError(errors, () -> data.setReferencedSOPInstanceUID(item.getReferencedSOPInstanceUID()));
            data.getTags().clear();
        });
    }

    /**
     * Checks each code item's four fields independently with a fresh BasicCodeMacro, adding one
     * message per field whose setter throws.
     */
    public static void checkBasicCodeMacroErrors(List<String> errors,
            Collection<CodeSQData> items, String name) {
        items.forEach(item -> {
            BasicCodeMacro data = new BasicCodeMacro(name);
            setError(errors, () -> data.setCodeMeaning(item.getCodeMeaning()));

            setError(errors, () -> data.setCodeValue(item.getCodeValue()));

            setError(errors, () -> data.setCodingSchemeDesignator(item.getCodingSchemeDesignator()));

            setError(errors, () -> data.setCodingSchemeVersion(item.getCodingSchemeVersion()));
        });
    }

    /**
     * apply runs only when check throws an exception whose message is non-empty; a check that
     * completes leaves the data untouched.
     */
    public static void updateAttribute(Runnable check, Runnable apply) {
        String message = getError(check);
        if (!ModuleUtils.isEmpty(message)) {
            apply.run();
        }
    }

    /**
     * Prunes code items in place through the iterator, so the collection must support removal; the
     * ArrayList from getCodeSQ does. An invalid code value, designator or version is blanked to
     * "", while an invalid code meaning marks the whole item for removal. An item is also removed
     * when blanking leaves it empty.
     */
    public static void updateAttributeBasicCodeMacro(Collection<CodeSQData> items) {
        for (Iterator<CodeSQData> it = items.iterator(); it.hasNext();) {
            CodeSQData item = it.next();
            AtomicBoolean remove = new AtomicBoolean(false);
            BasicCodeMacro data = new BasicCodeMacro("");
            updateAttribute(() -> data.setCodeValue(item.getCodeValue()),
                    () -> item.setCodeValue(""));

            updateAttribute(() -> data.setCodingSchemeDesignator(item.getCodingSchemeDesignator()),
                    () -> item.setCodingSchemeDesignator(""));

            updateAttribute(() -> data.setCodingSchemeVersion(item.getCodingSchemeVersion()),
                    () -> item.setCodingSchemeVersion(""));

            updateAttribute(() -> data.setCodeMeaning(item.getCodeMeaning()),
                    () -> remove.set(true));

            // The remove flag is an AtomicBoolean only so the lambda can set it; the loop itself
            // runs on a single thread.
            if (remove.get() || item.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Both UIDs are checked inside one call, so if either setter throws, both are blanked. An item
     * left empty is then removed through the iterator.
     */
    public static void updateSOPInstanceReferenceMacro(Collection<ReferencedSQData> items, String name) {
        for (Iterator<ReferencedSQData> it = items.iterator(); it.hasNext();) {
            ReferencedSQData item = it.next();
            updateAttribute(() -> {
                SOPInstanceReferenceMacro data = new SOPInstanceReferenceMacro(name);
                data.setReferencedSOPClassUID(item.getReferencedSOPClassUID());
                data.setReferencedSOPInstanceUID(item.getReferencedSOPInstanceUID());
                data.getTags().clear();
            }, () -> {
                item.setReferencedSOPClassUID("");
                item.setReferencedSOPInstanceUID("");
            });

            if (item.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Repairs the WorklistData in place instead of reporting: each failing value is replaced with
     * "" or cleared, and failing sequence items are removed. It checks the same groups in the same
     * order as checkWorklistErrors, but only for the fields listed here. A null input returns at
     * once.
     */
    public static void removeInvalidWorklistItems(WorklistData wl) {
        if (wl == null) {
            return;
        }
        {
            PatientModule patient = new PatientModule();

            updateAttribute(() -> patient.setID(wl.getPatientID()),
                    () -> wl.setPatientID(""));

            // As in the check pass, the birth date is turned back into DA form before the setter
            // sees it; on failure the stored value is blanked.
            updateAttribute(() -> patient.setBirthDate(ServiceUtils.reformatDate(
                    wl.getPatientBirthDate(), DA_PATTERN)), () -> wl.setPatientBirthDate(""));

            updateAttribute(() -> patient.setSex(wl.getPatientSex()),
                    () -> wl.setPatientSex(""));

            updateAttribute(() -> patient.setIssuerOfPatientID(wl.getPatientIssuerOfPatientID()),
                    () -> wl.setPatientIssuerOfPatientID(""));
            patient.clear();
        }
        updateSOPInstanceReferenceMacro(
                wl.getReferencedPatientSequence(), "Referenced Patient Sequence");

        {
            GeneralStudyModule study = new GeneralStudyModule();

            updateAttribute(() -> study.setAccessionNumber(wl.getStudyAccessionNumber()), () -> wl.setStudyAccessionNumber(""));

            // A failing referring physician name is emptied with its own clear() rather than
            // replaced, so the person-name object stays in place.
            updateAttribute(() -> study.setReferringPhysicianName(wl.getReferringPhysicianName()),
                    () -> wl.getReferringPhysicianName().clear());
            study.clear();
        }
        // The requested procedure codes are pruned with the same rules as the nested protocol
        // codes.
        updateAttributeBasicCodeMacro(wl.getRequestedProcedureCodeSequence());
        updateSOPInstanceReferenceMacro(
                wl.getReferencedStudySequence(), "Referenced Study Sequence");
        {
            PatientStudyModule patientStudy = new PatientStudyModule();
            updateAttribute(() -> patientStudy.setPatientWeight(wl.getPatientWeight()), () -> wl.setPatientWeight(""));

            updateAttribute(() -> patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts()), () -> wl.setMedicalAlerts(""));

            updateAttribute(() -> patientStudy.setPatientAllergies(wl.getAllergies()), () -> wl.setAllergies(""));

            updateAttribute(() -> patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus()), () -> wl.setPregnancyStatus(""));

            updateAttribute(() -> patientStudy.setPatientState(wl.getPatientState()), () -> wl.setPatientState(""));

            updateAttribute(() -> patientStudy.setPatientAdmissionID(wl.getAdmissionID()), () -> wl.setAdmissionID(""));

            updateAttribute(() -> patientStudy.setAdditionalPatientHistory(wl.getAdditionalPatientHistory()), () -> wl.setAdditionalPatientHistory(""));

            updateAttribute(() -> patientStudy.setAdmittingDiagnosesDescription(wl.getAdmittingDiagnosesDescription()), () -> wl.setAdmittingDiagnosesDescription(""));
            patientStudy.clear();
        }
        {
            // Walks the steps with an explicit iterator so that empty steps can be removed during
            // the loop. The request-level ID and description on wl are checked on every pass; once
            // one is blanked, later passes check "".
            for (Iterator<ScheduledSQData> it = wl.getScheduledProcedureStepSequence().iterator(); it
                    .hasNext();) {
                ScheduledSQData item = it.next();
                RequestAttributesMacro macro = new RequestAttributesMacro("Scheduled Procedure Step Sequence");

                updateAttribute(() -> macro.setRequestedProcedureID(wl.getRequestedProcedureID()),
                        () -> wl.setRequestedProcedureID(""));

                updateAttribute(() -> macro.setRequestedProcedureDescription(wl.getRequestedProcedureDescription()),
                        () -> wl.setRequestedProcedureDescription(""));

                updateAttribute(() -> macro.setScheduledProcedureStepID(item.getScheduledProcedureStepID()),
                        () -> item.setScheduledProcedureStepID(""));

                updateAttribute(() -> macro.setScheduledProcedureStepDescription(item.getScheduledProcedureStepDescription()),
                        () -> item.setScheduledProcedureStepDescription(""));

                // Empty dates are skipped, so a blank value stays blank. Otherwise the date is
                // converted back to yyyyMMdd and must pass the DA check, or it is cleared.
                if (!ModuleUtils.isEmpty(item.getScheduledProcedureStepStartDate())
                        && !VRs.validVrDA(ServiceUtils.reformatDate(
                                item.getScheduledProcedureStepStartDate(), DA_PATTERN))) {
                    item.setScheduledProcedureStepStartDate("");
                }

                // Same rule for the start time, converted back with HHmmss and validated as TM.
                if (!ModuleUtils.isEmpty(item.getScheduledProcedureStepStartTime())
                        && !VRs.validVrTM(ServiceUtils.reformatTime(
                                item.getScheduledProcedureStepStartTime(), "HHmmss"))) {
                    item.setScheduledProcedureStepStartTime("");
                }

                // A non-empty modality that fails the CS check is cleared rather than removing the
                // step.
                if (!ModuleUtils.isEmpty(item.getModality()) && !VRs.validVrCS(item.getModality())) {
                    item.setModality("");
                }
                macro.getTags().clear();

                // Protocol codes inside this step are pruned before the emptiness test, so a step
                // whose only content was invalid codes can end up removed.
                updateAttributeBasicCodeMacro(item.getScheduledProtocolCodeSequence());

                if (item.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}
