/*
 * Converts one uploaded image, video frame or PDF into a DICOM file by filling a
 * BaseAttributeFactory with modules built from study, series and instance data, with an optional
 * worklist as a second source. convertToDicom picks the builder from the instance's data type, and
 * each builder adds the same common modules through setCommonModules before its own type-specific
 * modules. Each builder then clears empty tags and validates before adding caller-supplied extra
 * attributes, so those extras never go through factory validation. The output is written to the
 * instance's output file, and the factory is cleared after every build, whether it succeeds or
 * fails.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralEquipmentModule;
import com.ellerel.dicom.module.GeneralImageModule;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.ImagePixelModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.PatientStudyModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ToDicom {
    private static final Logger LOG = LoggerFactory.getLogger(ToDicom.class);
    /**
     * Maps a two-letter VR code to its value checker; it is filled once in the static block and
     * only read after that, and VRs without an entry are not checked at all.
     */
    private static final Map<String, VrCheck> vrList = new HashMap<>();

    /**
     * Data type values that convertToDicom compares with InstanceData.getDataType().
     */
    private static final String IMAGE_TYPE = "IMAGE";
    private static final String VIDEO_TYPE = "VIDEO";
    private static final String PDF_TYPE = "PDF";
    private static final String PDF_MIME_TYPE = "application/pdf";
    /**
     * Conversion type codes written to the SC Equipment module, one for each builder: SD for PDF,
     * DV for video and SI for image.
     */
    private static final String TYPE_PDF = "SD";
    private static final String TYPE_VIDEO = "DV";
    private static final String TYPE_IMAGE = "SI";
    private static final String ORIGINAL = "ORIGINAL";
    private static final String PRIMARY = "PRIMARY";
    /**
     * Photometric interpretation values: images use the 4:2:2 full-range value and video uses the
     * 4:2:0 partial value.
     */
    private static final String COLOR_422 = "YBR_FULL_422";
    private static final String COLOR_420 = "YBR_PARTIAL_420";
    private static final String SOFTWARE_VERSION = ConfigConstants.SOFTWARE_VERSION;

    interface VrCheck {
        boolean check(String value);
    }

    static {
        vrList.put("UI", VRs::validVrUI);
        vrList.put("AE", VRs::validVrAE);
        vrList.put("AS", VRs::validVrAS);
        vrList.put("AT", VRs::validVrAT);
        vrList.put("CS", VRs::validVrCS);
        vrList.put("DA", VRs::validVrDA);
        vrList.put("DS", VRs::validVrDS);
        vrList.put("DT", VRs::validVrDT);
        vrList.put("FL", VRs::validVrFL);
        vrList.put("FD", VRs::validVrFD);
        vrList.put("IS", VRs::validVrIS);
        vrList.put("LO", VRs::validVrLO);
        vrList.put("SH", VRs::validVrSH);
        vrList.put("LT", VRs::validVrLT);
        vrList.put("PN", VRs::validVrPN);
        vrList.put("SL", VRs::validVrSL);
        vrList.put("SS", VRs::validVrSS);
        vrList.put("ST", VRs::validVrST);
        vrList.put("TM", VRs::validVrTM);
        vrList.put("UL", VRs::validVrUL);
        vrList.put("US", VRs::validVrUS);
        vrList.put("UC", VRs::validVrUC);
        vrList.put("UR", VRs::validVrUR);
    }

    private ToDicom() {
    }

    /**
     * Returns false for a null or unrecognised data type, because every equals check then fails.
     * The three checks are independent, but the constants differ, so at most one builder runs. A
     * builder either returns its build result or throws FailedException.
     */
    public static boolean convertToDicom(StudyData studyData, SeriesData seriesData, InstanceData instanceData, List<DicomAttribute> attributes) {
        boolean result = false;
        String dataType = instanceData.getDataType();

        // The worklist is pruned here before any builder runs, so every later hasWl check and
        // worklist read sees the pruned data.
        WorklistQuery.removeInvalidWorklistItems(studyData.getWorklist());

        if (PDF_TYPE.equals(dataType)) {
            result = pdfToDicom(studyData, seriesData, instanceData, attributes);
        }

        if (IMAGE_TYPE.equals(dataType)) {
            result = imageToDicom(studyData, seriesData, instanceData, attributes);
        }

        if (VIDEO_TYPE.equals(dataType)) {
            result = videoToDicom(studyData, seriesData, instanceData, attributes);
        }

        return result;
    }

    /**
     * Adds caller-supplied tags that the modules have not already set, so an extra attribute can
     * never overwrite a module value. Each attribute is handled on its own: a parse error, a VR
     * mismatch or a non-numeric integer value is logged and skipped, and the loop goes on to the
     * next attribute.
     */
    public static void setAdditionalAttributes(BaseAttributeFactory factory, List<DicomAttribute> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        BaseAttributes tags = factory.getTags();

        for (DicomAttribute attribute : attributes) {
            String value = attribute.getValue();

            // Attributes with an empty tag or an empty value are skipped silently.
            if (Common.isEmpty(attribute.getTag()) || Common.isEmpty(value)) {
                continue;
            }

            try {
                // The tag string is read as "gggg,eeee" hex with the comma removed; for example
                // "0010,0020" becomes 0x00100020.
                int tag = Integer.parseInt(attribute.getTag().replace(",", ""), 16);

                if (!tags.contains(tag)) {
                    VR vr = getVr(attribute.getTag());

                    validateAdditionalAttributeVr(vr.toString(), value);

                    // The value is stored according to the VR's category. An integer VR needs a
                    // decimal string, so "abc" throws and is logged. A VR that is none of these
                    // three kinds is silently not written.
                    if (vr.isStringType()) {
                        tags.setString(tag, vr, value);
                    } else if (vr.isIntType()) {
                        tags.setInt(tag, vr, Integer.parseInt(value));
                    } else if (vr.isInlineBinary()) {
                        tags.setBytes(tag, vr, value.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                LOG.error("Failed to add additional tag {}", attribute, e);
            }
        }
    }

    /**
     * Works out the VR for a tag string in "gggg,eeee" form. An odd group means a private tag,
     * which is always treated as LT; for example group 0x0009 gives 9 % 2 = 1. Any other tag is
     * looked up in the dcm4che element dictionary; for example "0010,0010" gives PN.
     */
    private static VR getVr(String tagValue) {
        int group = Integer.parseInt(tagValue.split(",")[0], 16);
        if (group % 2 > 0) {
            return VR.LT;
        }
        int tag = Integer.parseInt(tagValue.replace(",", ""), 16);
        return ElementDictionary.vrOf(tag, new BaseAttributes().getPrivateCreator(tag));
    }

    /**
     * Checks an extra attribute ahead of use and throws instead of logging, unlike
     * setAdditionalAttributes. Empty tags or values pass unchecked, the same as they are skipped
     * at build time.
     */
    public static void validateAdditionalAttribute(DicomAttribute attribute) {
        if (Common.isEmpty(attribute.getTag()) || Common.isEmpty(attribute.getValue())) {
            return;
        }

        CommonValidator.validateAdditionalTag(attribute.getTag());
        VR vr = getVr(attribute.getTag());

        validateAdditionalAttributeVr(vr.toString(), attribute.getValue());

    }

    /**
     * Throws FailedException only when a checker exists for the VR and rejects the value. VR names
     * missing from vrList, such as OB or SQ, always pass.
     */
    public static void validateAdditionalAttributeVr(String vrName, String value) {
        VrCheck checker = vrList.get(vrName);

        if (checker != null && !checker.check(value)) {
            throw new FailedException("Invalid VR=" + vrName + ", value=" + value);
        }
    }

    /**
     * The module order is common modules, SC equipment with conversion type SI, general image,
     * then 8-bit RGB-style pixel data. Any exception clears the factory and is rethrown as
     * FailedException, so false comes only from checkBuild.
     */
    public static boolean imageToDicom(StudyData studyData, SeriesData seriesData, InstanceData instanceData, List<DicomAttribute> attributes) {
        LOG.debug("Convert {} to DICOM study:{}, series:{}, instance:{}", IMAGE_TYPE, studyData, seriesData, instanceData);
        BaseAttributeFactory factory = new BaseAttributeFactory();

        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new GeneralSeriesModule());

            factory.addModule(getSCEquipment(TYPE_IMAGE));
            factory.addModule(getGeneralImage(instanceData));
            factory.addModule(getImagePixel(instanceData, COLOR_422));

            // Empty tags are removed before validation, and extra attributes are added only after
            // validation, so the extras cannot cause it to fail.
            factory.clearEmptyTags();
            factory.validate();
            setAdditionalAttributes(factory, attributes);

            return buildDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new FailedException(e);
        }
    }

    /**
     * Differs from imageToDicom only in conversion type DV, a four-valued Image Type of ORIGINAL,
     * PRIMARY and two empty values, and YBR_PARTIAL_420 pixels.
     */
    public static boolean videoToDicom(StudyData studyData, SeriesData seriesData, InstanceData instanceData, List<DicomAttribute> attributes) {
        LOG.debug("Convert {} to DICOM study:{}, series:{}, instance:{}", VIDEO_TYPE, studyData, seriesData, instanceData);
        BaseAttributeFactory factory = new BaseAttributeFactory();

        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new GeneralSeriesModule());

            factory.addModule(getSCEquipment(TYPE_VIDEO));
            GeneralImageModule image = getGeneralImage(instanceData);
            image.setImageType(ORIGINAL, PRIMARY, "", "");

            factory.addModule(image);
            factory.addModule(getImagePixel(instanceData, COLOR_420));

            factory.clearEmptyTags();
            factory.validate();
            setAdditionalAttributes(factory, attributes);

            return buildDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new FailedException(e);
        }
    }

    /**
     * A PDF uses the encapsulated document series module in place of the general series module. It
     * adds no image or pixel modules and writes through buildPdfDicom, with the PDF file itself
     * set as the document content.
     */
    public static boolean pdfToDicom(StudyData studyData, SeriesData seriesData, InstanceData instanceData, List<DicomAttribute> attributes) {
        LOG.debug("Convert {} to DICOM study:{}, series:{}, instance:{}", PDF_TYPE, studyData, seriesData, instanceData);
        BaseAttributeFactory factory = new BaseAttributeFactory();

        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new EncapsulatedDocumentSeriesModule());

            factory.addModule(getSCEquipment(TYPE_PDF));

            EncapsulatedDocumentModule documentModule = new EncapsulatedDocumentModule();
            documentModule.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
            documentModule.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
            documentModule.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
            documentModule.setBurnedInAnnotation("NO");
            // The document title is the input file name with its extension; for example
            // "report.pdf" stays "report.pdf".
            documentModule.setDocumentTitle(instanceData.getFilePathIn().getName());
            documentModule.setEncapsulatedDocument(instanceData.getFilePathIn());
            documentModule.setMIMETypeOfEncapsulatedDocument(PDF_MIME_TYPE);

            factory.addModule(documentModule);

            factory.clearEmptyTags();
            factory.validate();
            setAdditionalAttributes(factory, attributes);

            return buildPdfDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new FailedException(e);
        }
    }

    /**
     * Fills SOP identity and meta information from the instance, and the character set from the
     * study. The creation date and time use the current clock in DICOM DA and TM formats; for
     * example "20240131" and "143005".
     */
    private static void addCommon(BaseAttributeFactory factory, StudyData studyData, InstanceData instanceData) {
        SOPCommonModule sopCommon = new SOPCommonModule();

        sopCommon.setSpecificCharacterSet(studyData.getCharset());
        sopCommon.setSOPClassUID(instanceData.getSopClassUID());
        sopCommon.setTransferSyntaxUID(instanceData.getTransferSyntaxUID());
        sopCommon.setSOPInstanceUID(instanceData.getInstanceUID());
        sopCommon.setImplementationVersionName("MDSENDTOPACS");
        sopCommon.setImplementationClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
        sopCommon.setInstanceCreationDate(DateTimeUtils.currentDate("yyyyMMdd"));
        sopCommon.setInstanceCreationTime(DateTimeUtils.currentTime("HHmmss"));

        factory.addModule(sopCommon);
    }

    /**
     * A worklist counts only when it is non-null and has a study UID. Every worklist-dependent
     * step uses this test, so a worklist without a study UID is ignored completely.
     */
    public static boolean hasWl(WorklistData wl) {
        return wl != null && !Common.isEmpty(wl.getStudyUID());
    }

    /**
     * Study data wins over worklist data: each worklist field fills a patient field only when the
     * study data left that field empty. For example, study sex "" with worklist sex "F" gives "F",
     * but study sex "M" stays "M".
     */
    private static void addPatient(BaseAttributeFactory factory, StudyData studyData) {
        PatientModule patient = new PatientModule();

        patient.setPatientName(studyData.getPatientName());
        patient.setID(studyData.getPatientId());
        patient.setBirthDate(DateTimeUtils.reformatToDateDicom(studyData.getPatientBirthDate()));
        patient.setSex(studyData.getPatientSex());

        WorklistData wl = studyData.getWorklist();

        if (hasWl(wl)) {
            // Both the worklist and patient getters must return non-null strings, because isEmpty
            // is called on them directly.
            String value = DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate());
            if (!value.isEmpty() && patient.getBirthDate().isEmpty()) {
                patient.setBirthDate(value);
            }

            if (!wl.getPatientSex().isEmpty() && patient.getSex().isEmpty()) {
                patient.setSex(wl.getPatientSex());
            }

            if (!wl.getPatientID().isEmpty() && patient.getID().isEmpty()) {
                patient.setID(wl.getPatientID());
            }

            if (!wl.getPatientName().isEmpty() && patient.getPatientName().isEmpty()) {
                patient.setPatientName(wl.getPatientName());
            }

            // The issuer and the referenced patient sequence come only from the worklist, since
            // the study data has no such fields here.
            patient.setIssuerOfPatientID(wl.getPatientIssuerOfPatientID());

            patient.setReferencedPatientSequence(getSOPInstanceReferenceMacro(wl.getReferencedPatientSequence(), "Referenced Patient Sequence"));
        }

        patient.clearEmptyTags();
        factory.addModule(patient);
    }

    /**
     * Study identity, date, time and accession number come from the study data. The worklist adds
     * only the procedure code sequence, the referring physician and the referenced study sequence.
     */
    private static void addGeneralStudy(BaseAttributeFactory factory, StudyData studyData) {
        GeneralStudyModule study = new GeneralStudyModule();
        study.setUIDTag(studyData.getStudyUid());
        study.setDate(DateTimeUtils.reformatToDateDicom(studyData.getStudyDate()));
        study.setTime(DateTimeUtils.reformatToTimeDicom(studyData.getStudyTime()));
        study.setDescription(studyData.getStudyDescription());
        study.setStudyID(studyData.getStudyId());
        study.setAccessionNumber(studyData.getAccessionNumber());

        WorklistData wl = studyData.getWorklist();

        if (hasWl(wl)) {
            study.setProcedureCodeSequence(getBasicCodeMacro(wl.getRequestedProcedureCodeSequence(), "Procedure Code Sequence"));
            study.setReferringPhysicianName(wl.getReferringPhysicianName());
            study.setReferencedStudySequence(getSOPInstanceReferenceMacro(wl.getReferencedStudySequence(), "Referenced Study Sequence"));
        }

        study.clearEmptyTags();
        factory.addModule(study);
    }

    /**
     * Builds one sequence item per input item and drops any item that has no tags left after
     * clearEmptyTags. For example, an item with both UIDs empty is left out. items must be
     * non-null, and an empty collection gives an empty list.
     */
    public static List<SOPInstanceReferenceMacro> getSOPInstanceReferenceMacro(Collection<ReferencedSQData> items, String name) {
        List<SOPInstanceReferenceMacro> referencedData = new ArrayList<>(items.size());

        items.forEach(item -> {
            SOPInstanceReferenceMacro data = new SOPInstanceReferenceMacro(name);
            data.setReferencedSOPClassUIDTag(item.getReferencedSOPClassUID());
            data.setReferencedSOPInstanceUIDTag(item.getReferencedSOPInstanceUID());
            data.clearEmptyTags();
            if (!data.getTags().isEmpty()) {
                referencedData.add(data);
            }
        });

        return referencedData;
    }

    /**
     * Works like getSOPInstanceReferenceMacro, but for code items: an item is kept only if at
     * least one of its four code fields survives clearEmptyTags.
     */
    public static List<BasicCodeMacro> getBasicCodeMacro(Collection<CodeSQData> items, String name) {
        List<BasicCodeMacro> codeData = new ArrayList<>(items.size());

        items.forEach(item -> {
            BasicCodeMacro data = new BasicCodeMacro(name);
            data.setCodeMeaningTag(item.getCodeMeaning());
            data.setCodeValue(item.getCodeValue());
            data.setCodingSchemeDesignator(item.getCodingSchemeDesignator());
            data.setCodingSchemeVersion(item.getCodingSchemeVersion());
            data.clearEmptyTags();
            if (!data.getTags().isEmpty()) {
                codeData.add(data);
            }
        });

        return codeData;
    }

    /**
     * Adds the Patient Study module only when a worklist is present and at least one of its fields
     * is non-empty, so a worklist with none of these values adds nothing.
     */
    private static void addPatientStudy(BaseAttributeFactory factory, StudyData studyInfo) {
        WorklistData wl = studyInfo.getWorklist();

        if (!hasWl(wl)) {
            return;
        }

        PatientStudyModule patientStudy = new PatientStudyModule();
        patientStudy.setPatientWeight(wl.getPatientWeight());
        patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts());
        patientStudy.setPatientAllergies(wl.getAllergies());
        patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus());
        patientStudy.setPatientState(wl.getPatientState());
        patientStudy.setPatientAdmissionID(wl.getAdmissionID());
        patientStudy.setAdditionalPatientHistory(wl.getAdditionalPatientHistory());
        patientStudy.setAdmittingDiagnosesDescription(wl.getAdmittingDiagnosesDescription());

        patientStudy.clearEmptyTags();

        if (!patientStudy.getTags().isEmpty()) {
            factory.addModule(patientStudy);
        }
    }

    /**
     * Adds the modules shared by all three builders in a fixed order: SOP common, patient, general
     * study, patient study, the caller's series module, then general equipment. serieModule
     * decides between a general and an encapsulated document series.
     */
    private static void setCommonModules(BaseAttributeFactory factory, StudyData studyData, SeriesData seriesData,
                                         InstanceData instanceData, CommonSeriesModule serieModule) {

        addCommon(factory, studyData, instanceData);
        addPatient(factory, studyData);
        addGeneralStudy(factory, studyData);
        addPatientStudy(factory, studyData);

        serieModule.setUID(seriesData.getSeriesUID());
        serieModule.setNumber(Common.getString(seriesData.getSeriesNumber()));
        serieModule.setModality(seriesData.getModality());
        serieModule.setDate(DateTimeUtils.reformatToDateDicom(seriesData.getSeriesDate()));
        serieModule.setTime(DateTimeUtils.reformatToTimeDicom(seriesData.getSeriesTime()));
        serieModule.setDescription(seriesData.getSeriesDescription());

        WorklistData wl = studyData.getWorklist();

        // A worklist adds the request attributes sequence, and its requested procedure description
        // is reused as the protocol name.
        if (hasWl(wl)) {
            serieModule.setRequestAttributesSequence(getRequestAttributesSequence(wl));
            serieModule.setProtocolName(wl.getRequestedProcedureDescription());
        }

        serieModule.clearEmptyTags();
        factory.addModule(serieModule);

        // This module is not trimmed here; the empty manufacturer and any other empty values stay
        // until the caller's factory.clearEmptyTags.
        GeneralEquipmentModule equipment = new GeneralEquipmentModule();
        equipment.setInstitutionName(studyData.getInstitutionName());
        equipment.setStationName(studyData.getStationName());
        equipment.setSoftwareVersions(SOFTWARE_VERSION);
        equipment.setManufacturer("");

        factory.addModule(equipment);
    }

    /**
     * Produces one Request Attributes item per scheduled procedure step, and each item repeats the
     * worklist's requested procedure ID and description. For example, two steps give up to two
     * items. Zero steps give an empty list, even when a requested procedure ID exists.
     */
    public static List<RequestAttributesMacro> getRequestAttributesSequence(WorklistData wl) {
        List<RequestAttributesMacro> requestAttributes = new ArrayList<>();

        wl.getScheduledProcedureStepSequence().forEach(item -> {
            RequestAttributesMacro attributeItem = new RequestAttributesMacro("Request Attributes Sequence");
            attributeItem.setRequestedProcedureID(wl.getRequestedProcedureID());
            attributeItem.setRequestedProcedureDescription(wl.getRequestedProcedureDescription());
            attributeItem.setScheduledProcedureStepID(item.getScheduledProcedureStepID());
            attributeItem.setScheduledProcedureStepDescription(item.getScheduledProcedureStepDescription());
            attributeItem.setScheduledProtocolCodeSequence(getBasicCodeMacro(item.getScheduledProtocolCodeSequence(), "Scheduled Protocol Code Sequence"));

            attributeItem.clearEmptyTags();

            if (!attributeItem.getTags().isEmpty()) {
                requestAttributes.add(attributeItem);
            }
        });

        return requestAttributes;
    }

    /**
     * The conversion type is the only input; the manufacturer and model name are fixed for every
     * output.
     */
    private static SCEquipmentModule getSCEquipment(String conversionType) {
        SCEquipmentModule scEquipment = new SCEquipmentModule();
        scEquipment.setConversionType(conversionType);
        scEquipment.setSecondaryCaptureDeviceManufacturer("Ellerel");
        scEquipment.setSecondaryCaptureDeviceManufacturersModelName("MedDream SendToPACS");
        scEquipment.clearEmptyTags();

        return scEquipment;
    }

    /**
     * Instance number and content date and time come from the instance. Lossy compression is fixed
     * at "01", and patient orientation gets two empty values.
     */
    private static GeneralImageModule getGeneralImage(InstanceData instanceData) {
        GeneralImageModule image = new GeneralImageModule();

        image.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
        image.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
        image.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
        image.setLossyImageCompression("01");
        image.setPatientOrientation("", "");

        return image;
    }

    /**
     * Describes fixed 8-bit, 3-sample, pixel-interleaved unsigned data. Only the size and the
     * photometric value change. Rows and columns pass through getNonZero, so a missing size gives
     * an empty value instead of "0".
     */
    private static ImagePixelModule getImagePixel(InstanceData instanceData, String photometric) {
        ImagePixelModule imagePixel = new ImagePixelModule();

        imagePixel.setColumns(getNonZero(instanceData.getColumns()));
        imagePixel.setRows(getNonZero(instanceData.getRows()));
        imagePixel.setPlanarConfiguration("0");
        imagePixel.setPixelRepresentation("0");
        imagePixel.setHighBit("7");
        imagePixel.setBitsStored("8");
        imagePixel.setBitsAllocated("8");
        imagePixel.setPhotometricInterpretation(photometric);
        imagePixel.setSamplesPerPixel("3");

        return imagePixel;
    }

    /**
     * Turns a positive number into its string, for example 640 becomes "640". Zero or a negative
     * value gives "", which empty-tag clearing can then remove.
     */
    private static String getNonZero(int value) {
        if (value > 0) {
            return Common.getString(value);
        }

        return "";
    }

    /**
     * The input file is passed along with the output file, so the image or video data is written
     * out together with the attributes.
     */
    private static boolean buildDicom(BaseAttributeFactory factory, InstanceData instanceData) {
        File dataFile = instanceData.getFilePathIn();
        File dicomFile = instanceData.getFilePathOut();

        LOG.info("Build DICOM {}->{}", dataFile, dicomFile);
        factory.writeDataWithOBPixels(dataFile, dicomFile);

        return checkBuild(factory, dicomFile);
    }

    private static boolean buildPdfDicom(BaseAttributeFactory factory, InstanceData instanceData) {
        File dataFile = instanceData.getFilePathIn();
        File dicomFile = instanceData.getFilePathOut();

        LOG.info("Build PDF DICOM {}->{}", dataFile, dicomFile);
        // Only the output file is given, since the PDF content is already held by the encapsulated
        // document module.
        factory.writeData(dicomFile);

        return checkBuild(factory, dicomFile);
    }

    /**
     * Clears the factory first, so the factory is reset after every build. The result is true only
     * if the output file exists on disk afterwards.
     */
    private static boolean checkBuild(BaseAttributeFactory factory, File dicomFile) {
        factory.clear();

        if (!PathUtils.pathExist(dicomFile.toPath())) {
            PathUtils.deletePath(dicomFile.toPath());
            return false;
        }

        return true;
    }
}
