package com.ellerel.dicom.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.exceptions.IODException;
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
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds image, video and PDF objects the way the converter does (modules, validate, write) and
 * reads them back through BaseAttributes; Debian's dcmtk checks every file written.
 */
class DicomFactoryTest {
    private static final String SC_IMAGE = "1.2.840.10008.5.1.4.1.1.7";
    private static final String VIDEO_ENDOSCOPIC = "1.2.840.10008.5.1.4.1.1.77.1.1.1";
    private static final String PDF_DOCUMENT = "1.2.840.10008.5.1.4.1.1.104.1";
    private static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";
    private static final String MPEG4_AVC = "1.2.840.10008.1.2.4.102";
    private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    private static final String ROOT = "1.2.826.0.1.3680043.9.7433.";

    @TempDir
    Path dir;

    private static BaseAttributeFactory factory(String cuid, String tsuid, String charset, String name, String id) {
        BaseAttributeFactory factory = new BaseAttributeFactory();
        SOPCommonModule sop = new SOPCommonModule();
        sop.setSpecificCharacterSet(charset);
        sop.setSOPClassUID(cuid);
        sop.setTransferSyntaxUID(tsuid);
        sop.setSOPInstanceUID(ROOT + "3." + id);
        sop.setImplementationClassUID(ROOT + "0");
        sop.setImplementationVersionName("TEST");
        factory.addModule(sop);
        PatientModule patient = new PatientModule();
        patient.setPatientName(name);
        patient.setID("P" + id);
        patient.setBirthDate("19800131");
        patient.setSex("F");
        factory.addModule(patient);
        GeneralStudyModule study = new GeneralStudyModule();
        study.setUIDTag(ROOT + "1." + id);
        study.setDate("20240102");
        study.setTime("101500");
        study.setStudyID("S1");
        study.setAccessionNumber("A" + id);
        SOPInstanceReferenceMacro ref = new SOPInstanceReferenceMacro("Referenced Study Sequence");
        ref.setReferencedSOPClassUIDTag(SC_IMAGE);
        ref.setReferencedSOPInstanceUIDTag(ROOT + "9." + id);
        study.setReferencedStudySequence(List.of(ref));
        factory.addModule(study);
        GeneralEquipmentModule equipment = new GeneralEquipmentModule();
        equipment.setInstitutionName("Clinic");
        factory.addModule(equipment);
        return factory;
    }

    private static void addImage(BaseAttributeFactory factory, String cuid, String conversion, String series,
                                 String photometric) {
        GeneralSeriesModule seriesModule = new GeneralSeriesModule();
        seriesModule.setUID(ROOT + "2." + series);
        seriesModule.setNumber("1");
        seriesModule.setModality(cuid.equals(SC_IMAGE) ? "OT" : "ES");
        factory.addModule(seriesModule);
        SCEquipmentModule sc = new SCEquipmentModule();
        sc.setConversionType(conversion);
        factory.addModule(sc);
        GeneralImageModule image = new GeneralImageModule();
        image.setInstanceNumber("1");
        image.setPatientOrientation("", "");
        factory.addModule(image);
        ImagePixelModule pixel = new ImagePixelModule();
        pixel.setColumns("16");
        pixel.setRows("8");
        pixel.setPlanarConfiguration("0");
        pixel.setPixelRepresentation("0");
        pixel.setHighBit("7");
        pixel.setBitsStored("8");
        pixel.setBitsAllocated("8");
        pixel.setPhotometricInterpretation(photometric);
        pixel.setSamplesPerPixel("3");
        factory.addModule(pixel);
    }

    /** dcmdump (Debian dcmtk) must read the whole file without an error or warning. */
    private static String dcmdump(File file, String... options) throws Exception {
        String[] cmd = new String[options.length + 2];
        cmd[0] = "dcmdump";
        System.arraycopy(options, 0, cmd, 1, options.length);
        cmd[cmd.length - 1] = file.getPath();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertFalse(out.contains("E: ") || out.contains("W: "), out);
        return out;
    }

    private byte[] pixelData(BaseAttributes tags, DicomReadHandler handler) throws IOException {
        File out = dir.resolve("pixels.bin").toFile();
        tags.writePixelDataTo(out, handler);
        return Files.readAllBytes(out.toPath());
    }

    private static void assertPadded(byte[] expected, byte[] actual) {
        assertEquals((expected.length + 1) & ~1, actual.length);
        assertArrayEquals(expected, Arrays.copyOf(actual, expected.length));
    }

    @Test
    void imageWithEncapsulatedJpegRoundTrips() throws Exception {
        File jpg = dir.resolve("in.jpg").toFile();
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xFF8000);
        ImageIO.write(img, "jpg", jpg);
        File dcm = dir.resolve("image.dcm").toFile();
        BaseAttributeFactory factory = factory(SC_IMAGE, JPEG_BASELINE, "", "Doe^Jane", "1");
        addImage(factory, SC_IMAGE, "WSD", "1", "YBR_FULL_422");
        factory.clearEmptyTags();
        factory.validate();
        factory.writeDataWithOBPixels(jpg, dcm);

        assertTrue(BaseAttributes.isDicom(dcm));
        assertFalse(BaseAttributes.isDicom(dcm, Set.of(SC_IMAGE)));
        assertFalse(BaseAttributes.isDicom(dcm, null, Set.of(JPEG_BASELINE)));
        BaseAttributes read = new BaseAttributes();
        DicomReadHandler handler = read.readData(dcm);
        assertEquals("Doe^Jane", read.getString(Tag.PatientName));
        assertEquals(JPEG_BASELINE, read.getString(Tag.TransferSyntaxUID));
        assertEquals(8, read.getInt(Tag.Rows, 0));
        assertEquals(3, read.getInt(Tag.SamplesPerPixel, 0));
        assertEquals(ROOT + "9.1", read.getTagSqItems(Tag.ReferencedStudySequence).get(0)
                .getString(Tag.ReferencedSOPInstanceUID));
        assertEquals(1, handler.getPixelItemsSize());
        assertPadded(Files.readAllBytes(jpg.toPath()), pixelData(read, handler));
        String dump = dcmdump(dcm);
        assertTrue(dump.contains("(0028,0010) US 8"), dump);
    }

    @Test
    void videoReadsTillPixelDataAndCopiesPixels() throws Exception {
        File mp4 = dir.resolve("in.mp4").toFile();
        Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=16x8:rate=5",
                "-t", "0.4", "-pix_fmt", "yuv420p", "-y", mp4.getPath()).inheritIO().start();
        assertEquals(0, ff.waitFor());
        File dcm = dir.resolve("video.dcm").toFile();
        BaseAttributeFactory factory = factory(VIDEO_ENDOSCOPIC, MPEG4_AVC, "ISO_IR 100", "Müller^Jörg", "2");
        addImage(factory, VIDEO_ENDOSCOPIC, "DV", "2", "YBR_PARTIAL_420");
        // a private element, left out by the private-skipping reader
        factory.getTags().setString(0x00091010, VR.LO, "creator");
        factory.getTags().setString(0x00091001, VR.LT, "private");
        factory.clearEmptyTags();
        factory.validate();
        factory.writeDataWithOBPixels(mp4, dcm);
        dcmdump(dcm);

        BaseAttributes head = new BaseAttributes();
        DicomReadHandler none = head.readDataTillPixelSkipPrivate(dcm);
        assertEquals(0, none.getPixelItemsSize());
        assertEquals("Müller^Jörg", head.getString(Tag.PatientName));
        assertFalse(head.contains(0x00091010));
        assertFalse(head.contains(Tag.PixelData));

        BaseAttributes all = new BaseAttributes();
        DicomReadHandler handler = all.readData(dcm);
        assertEquals("private", all.getString(0x00091001));
        byte[] video = Files.readAllBytes(mp4.toPath());
        File part = dir.resolve("part.bin").toFile();
        all.writePixelDataTo(part, handler, 100);
        assertArrayEquals(Arrays.copyOf(video, 100), Files.readAllBytes(part.toPath()));
        assertPadded(video, pixelData(all, handler));
    }

    @Test
    void pdfIsEncapsulatedAndUpdatedWithChangeTags() throws Exception {
        File pdf = dir.resolve("doc.pdf").toFile();
        Files.writeString(pdf.toPath(), "%PDF-1.4\n%%EOF\n");
        File dcm = dir.resolve("pdf.dcm").toFile();
        BaseAttributeFactory factory = factory(PDF_DOCUMENT, EXPLICIT_LE, "", "Roe^Richard", "3");
        EncapsulatedDocumentSeriesModule series = new EncapsulatedDocumentSeriesModule();
        series.setUID(ROOT + "2.3");
        series.setNumber("1");
        series.setModality("DOC");
        factory.addModule(series);
        SCEquipmentModule sc = new SCEquipmentModule();
        sc.setConversionType("SD");
        factory.addModule(sc);
        EncapsulatedDocumentModule document = new EncapsulatedDocumentModule();
        document.setInstanceNumber("1");
        document.setBurnedInAnnotation("NO");
        document.setDocumentTitle(pdf.getName());
        document.setEncapsulatedDocument(pdf);
        document.setMIMETypeOfEncapsulatedDocument("application/pdf");
        factory.addModule(document);
        factory.clearEmptyTags();
        factory.validate();
        factory.writeData(dcm);
        dcmdump(dcm);

        File updated = dir.resolve("updated.dcm").toFile();
        BaseAttributes.updateData(dcm, updated, List.of(new ChangeTag(Tag.PatientName, "Roe^Rita"),
                new ChangeTag(Tag.PatientComments, "added", true), new ChangeTag(Tag.EthnicGroup, "absent"),
                new ChangeTag(Tag.AccessionNumber, true), new ChangeTag(Tag.Rows, "4", true)));
        dcmdump(updated);
        BaseAttributes read = new BaseAttributes();
        DicomReadHandler handler = read.readData(updated);
        assertEquals("Roe^Rita", read.getString(Tag.PatientName));
        assertEquals("added", read.getString(Tag.PatientComments));
        assertEquals(4, read.getInt(Tag.Rows, 0));
        assertFalse(read.contains(Tag.EthnicGroup));
        assertFalse(read.contains(Tag.AccessionNumber));
        assertEquals(PDF_DOCUMENT, read.getString(Tag.MediaStorageSOPClassUID));
        assertPadded(Files.readAllBytes(pdf.toPath()), pixelData(read, handler));
    }

    @Test
    void nonLatinCharsetIsEncodedAndDecoded() throws Exception {
        File dcm = dir.resolve("charset.dcm").toFile();
        BaseAttributeFactory factory = factory(PDF_DOCUMENT, EXPLICIT_LE, "ISO_IR 144", "Иванов^Иван", "4");
        factory.validate();
        factory.writeData(dcm);
        String dump = dcmdump(dcm, "--convert-to-utf8");
        assertTrue(dump.contains("[Иванов^Иван]"), dump);
        assertTrue(new String(Files.readAllBytes(dcm.toPath()), "ISO-8859-5").contains("Иванов^Иван"));
        BaseAttributes read = new BaseAttributes();
        read.readData(dcm);
        assertEquals("Иванов^Иван", read.getString(Tag.PatientName));
    }

    @Test
    void implicitFileWithoutMetaIsRead() throws Exception {
        File dcm = dir.resolve("meta.dcm").toFile();
        BaseAttributeFactory factory = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^John", "5");
        factory.validate();
        factory.writeData(dcm);
        File bare = dir.resolve("bare.dcm").toFile();
        Process conv = new ProcessBuilder("dcmconv", "+ti", "-e", "-F", dcm.getPath(), bare.getPath()).inheritIO().start();
        assertEquals(0, conv.waitFor());

        // only UI elements up to the study UID are read; the sequence before it is skipped
        assertTrue(BaseAttributes.isDicom(bare));
        BaseAttributes read = new BaseAttributes();
        read.readDataTillPixel(bare, new DicomInputHandlerReadUINoPrivate());
        assertEquals(ROOT + "3.5", read.getString(Tag.SOPInstanceUID));
        assertEquals("1.2.840.10008.1.2", read.getString(Tag.TransferSyntaxUID));
        assertNull(read.getString(Tag.PatientName));

        File updated = dir.resolve("bare-updated.dcm").toFile();
        BaseAttributes.updateData(bare, updated, List.of(new ChangeTag(Tag.PatientID, "Q5")));
        dcmdump(updated);
        BaseAttributes all = new BaseAttributes();
        all.readData(updated);
        assertEquals("Q5", all.getString(Tag.PatientID));
        assertEquals(ROOT + "9.5", all.getTagSqItems(Tag.ReferencedStudySequence).get(0)
                .getString(Tag.ReferencedSOPInstanceUID));
    }

    @Test
    void errorsAreReportedAsIODException() throws Exception {
        File missing = dir.resolve("missing.dcm").toFile();
        File jpg = dir.resolve("not.dcm").toFile();
        Files.writeString(jpg.toPath(), "not a DICOM file at all, just some text");
        assertFalse(BaseAttributes.isDicom(jpg));
        assertThrows(IODException.class, () -> new BaseAttributes().readData(missing));
        assertThrows(IODException.class, () -> new BaseAttributes().readData(jpg));
        assertThrows(IODException.class, () -> new BaseAttributes().writeData(missing));
        assertThrows(IODException.class, () -> new BaseAttributeFactory().validate());
        BaseAttributeFactory noClass = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^J", "6");
        noClass.getTags().remove(Tag.SOPClassUID);
        noClass.getModule(SOPCommonModule.class).getTags().remove(Tag.SOPClassUID);
        assertThrows(IODException.class, noClass::validate);
        BaseAttributeFactory ok = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^J", "7");
        ok.validate();
        ok.getTags().remove(Tag.TransferSyntaxUID);
        assertThrows(IODException.class, () -> ok.writeData(missing));
        assertFalse(missing.exists());
        assertThrows(IODException.class, () -> new SOPCommonModule().setSpecificCharacterSet("ISO_IR 999"));
        assertThrows(IODException.class, () -> new EncapsulatedDocumentModule().setInstanceNumber("x1"));
        BaseAttributes noPixels = new BaseAttributes();
        assertThrows(IODException.class, () -> noPixels.writePixelDataTo(missing, new DicomReadHandler(jpg)));
    }

    @Test
    void getModuleReturnsTheAskedClassOrASubclass() {
        BaseAttributeFactory factory = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^J", "8");
        addImage(factory, SC_IMAGE, "WSD", "8", "RGB");
        assertTrue(factory.getModule(CommonSeriesModule.class) instanceof GeneralSeriesModule);
        BaseAttributeFactory base = new BaseAttributeFactory();
        base.addModule(new CommonSeriesModule("Series"));
        assertNull(base.getModule(GeneralSeriesModule.class));
    }

    @Test
    void privateSequenceOfUnknownVrAndUndefinedLengthIsReadOrSkipped() throws Exception {
        File dcm = dir.resolve("private.dcm").toFile();
        BaseAttributeFactory factory = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^John", "9");
        BaseAttributes item = new BaseAttributes();
        item.setString(Tag.PatientName, VR.PN, "Inner^Name");
        item.setString(Tag.StudyInstanceUID, VR.UI, ROOT + "1.99");
        factory.getTags().setString(0x00090010, VR.LO, "creator");
        factory.getTags().newSequence(0x00091001, 1).add(item);
        factory.validate();
        factory.writeData(dcm);
        // gdcmconv writes the private sequence of an implicit file as UN of undefined length
        File implicit = dir.resolve("private-implicit.dcm").toFile();
        File un = dir.resolve("private-un.dcm").toFile();
        assertEquals(0, new ProcessBuilder("dcmconv", "+ti", "-e", dcm.getPath(), implicit.getPath()).inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("gdcmconv", "--explicit", implicit.getPath(), un.getPath()).inheritIO().start().waitFor());
        assertTrue(new String(Files.readAllBytes(un.toPath()), StandardCharsets.ISO_8859_1).contains("\t\0\u0001\u0010UN"));

        BaseAttributes head = new BaseAttributes();
        head.readDataTillPixelSkipPrivate(un);
        assertEquals("Doe^John", head.getString(Tag.PatientName));
        assertEquals(ROOT + "1.9", head.getString(Tag.StudyInstanceUID));
        assertFalse(head.contains(0x00091001));
        BaseAttributes uids = new BaseAttributes();
        uids.readDataTillPixel(un, new DicomInputHandlerReadUINoPrivate());
        assertEquals(ROOT + "1.9", uids.getString(Tag.StudyInstanceUID));
        File updated = dir.resolve("private-updated.dcm").toFile();
        BaseAttributes.updateData(un, updated, List.of(new ChangeTag(Tag.PatientID, "Q9")));
        BaseAttributes all = new BaseAttributes();
        all.readData(updated);
        assertEquals("Q9", all.getString(Tag.PatientID));
        assertEquals("Inner^Name", all.getTagSqItems(0x00091001).get(0).getString(Tag.PatientName));
    }

    private static GeneralSeriesModule series(String modality) {
        GeneralSeriesModule series = new GeneralSeriesModule();
        series.setUID(ROOT + "2.10");
        series.setModality(modality);
        return series;
    }

    @Test
    void modulesAcceptValidStandardData() throws Exception {
        // patient-relative plane instead of Patient Orientation
        BaseAttributes plane = new BaseAttributes();
        plane.setString(Tag.ImagePositionPatient, VR.DS, "0", "0", "0");
        plane.setString(Tag.ImageOrientationPatient, VR.DS, "1", "0", "0", "0", "1", "0");
        new GeneralImageModule().validate(plane);
        // a single-sample palette image has no Planar Configuration
        ImagePixelModule palette = new ImagePixelModule();
        palette.setSamplesPerPixel("1");
        palette.setPhotometricInterpretation("PALETTE COLOR");
        palette.setRows("8");
        palette.setColumns("16");
        palette.setBitsAllocated("8");
        palette.setBitsStored("8");
        palette.setHighBit("7");
        palette.setPixelRepresentation("0");
        palette.validate();
        // a document without the optional Burned In Annotation
        File pdf = dir.resolve("plain.pdf").toFile();
        Files.writeString(pdf.toPath(), "%PDF-1.4\n%%EOF\n");
        EncapsulatedDocumentModule document = new EncapsulatedDocumentModule();
        document.setInstanceNumber("1");
        document.setDocumentTitle(pdf.getName());
        document.setEncapsulatedDocument(pdf);
        document.setMIMETypeOfEncapsulatedDocument("application/pdf");
        document.validate(new BaseAttributes());
        // a paired body part with Frame Laterality alone
        GeneralSeriesModule paired = series("MG");
        paired.setLaterality("", true);
        BaseAttributes frame = new BaseAttributes();
        frame.setString(Tag.FrameLaterality, VR.CS, "R");
        paired.validate(frame);
        // a CT series whose own Patient Position is not merged yet
        GeneralSeriesModule ct = series("CT");
        ct.setPatientPosition("HFS");
        BaseAttributes ctTags = new BaseAttributes();
        ctTags.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
        ct.validate(ctTags);
    }

    @Test
    void modulesKeepStoredValuesAndApplyTheirRules() {
        // Other Patient IDs items hold Patient ID (0010,0020), next to e.g. their issuer
        PatientModule written = new PatientModule();
        written.setOtherPatientIDsSequencePatientIDs(List.of("X1"));
        assertEquals("X1", written.getTags().getTagSqItems(Tag.OtherPatientIDsSequence).get(0).getString(Tag.PatientID));
        BaseAttributes item = new BaseAttributes();
        item.setString(Tag.PatientID, VR.LO, "X2");
        item.setString(Tag.IssuerOfPatientID, VR.LO, "HOSP");
        PatientModule read = new PatientModule();
        read.setPatientName("Doe^J");
        read.getTags().setSqItems(Tag.OtherPatientIDsSequence, item);
        assertEquals(List.of("X2"), read.getOtherPatientIDsSequencePatientIDs());
        read.validate();
        assertEquals("HOSP", read.getTags().getTagSqItems(Tag.OtherPatientIDsSequence).get(0)
                .getString(Tag.IssuerOfPatientID));
        // a multi-valued Specific Character Set with an empty first value
        SOPCommonModule sop = factory(SC_IMAGE, EXPLICIT_LE, "", "Doe^J", "8").getModule(SOPCommonModule.class);
        sop.getTags().setString(Tag.SpecificCharacterSet, VR.CS, "", "ISO 2022 IR 87");
        sop.validate();
        assertArrayEquals(new String[] {"", "ISO 2022 IR 87"}, sop.getTags().getStringItems(Tag.SpecificCharacterSet));
        // Image Type with three values
        GeneralImageModule typed = new GeneralImageModule();
        typed.setImageTypeTag(new String[] {"ORIGINAL", "PRIMARY", "AXIAL"});
        typed.validate();
        assertArrayEquals(new String[] {"ORIGINAL", "PRIMARY", "AXIAL"}, typed.getImageType());
        // a paired body part with no laterality at all, after validate()
        GeneralSeriesModule paired = series("MG");
        paired.setLaterality("", true);
        paired.validate();
        assertThrows(IODException.class, () -> paired.validate(new BaseAttributes()));
        // a CT series with Laterality still needs Patient Position
        GeneralSeriesModule ct = series("CT");
        ct.setLaterality("L");
        BaseAttributes ctTags = new BaseAttributes();
        ctTags.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
        assertThrows(IODException.class, () -> ct.validate(ctTags));
    }
}
