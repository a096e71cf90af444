package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SOPCommonModule;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C-ECHO and C-STORE against dcmtk's storescp. */
class StoreScuTest {
    static final String PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";

    @TempDir
    Path dir;

    /** The station's echo (/echo, /api/echo). */
    @Test
    void echoSucceeds() throws IOException {
        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", dir)) {
            assertTrue(EchoQuery.query(config("STORESCP", peer.port()), 10_000));
        }
    }

    /** The station's forward: every file gets its status, the unaccepted SOP class a failure. */
    @Test
    void storesFilesAndReportsUnacceptedSopClass() throws IOException {
        Path out = Files.createDirectory(dir.resolve("out"));
        File first = pdfDicom(dir, "first", PDF_SOP_CLASS, "P1");
        File second = pdfDicom(dir, "second", PDF_SOP_CLASS, "P1");
        File unknown = pdfDicom(dir, "unknown", "1.2.3.4.5.6.7", "P1");
        Map<File, String> status = new ConcurrentHashMap<>();
        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", out);
             StoreSCU scu = new StoreSCU(config("STORESCP", peer.port()))) {
            scu.query(List.of(first.getPath(), unknown.getPath(), second.getPath()), status::put, 30_000);
        }
        assertEquals("", status.get(first));
        assertEquals("", status.get(second));
        assertTrue(status.get(unknown).contains("abstract-syntax-not-supported"), status.get(unknown));
        try (var files = Files.list(out)) {
            assertEquals(2, files.count());
        }
    }

    /** An association that drops after the first file: the files after it go on a new one. */
    @Test
    void reopensBrokenConnectionForRemainingFiles() throws IOException {
        Path out = Files.createDirectory(dir.resolve("out"));
        File first = pdfDicom(dir, "first", PDF_SOP_CLASS, "P1");
        File second = pdfDicom(dir, "second", PDF_SOP_CLASS, "P1");
        File third = pdfDicom(dir, "third", PDF_SOP_CLASS, "P1");
        Map<File, String> status = new ConcurrentHashMap<>();
        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", out);
             StoreSCU scu = new StoreSCU(config("STORESCP", peer.port()))) {
            scu.query(List.of(first.getPath(), second.getPath(), third.getPath()), (file, error) -> {
                status.put(file, error);
                if (file.equals(first)) {
                    scu.getAs().abort();
                }
            }, 30_000);
        }
        assertEquals(Map.of(first, "", second, "", third, ""), status);
        try (var files = Files.list(out)) {
            assertEquals(3, files.count());
        }
    }

    /** A C-STORE response for a file no longer in the list (closeAll cleared it) leaves that file on disk. */
    @Test
    void responseForFileNotInListKeepsFile() throws IOException {
        File file = pdfDicom(dir, "late", PDF_SOP_CLASS, "P1");
        Attributes rsp = new Attributes();
        rsp.setInt(Tag.Status, VR.US, 0);
        try (StoreSCU scu = new StoreSCU(config("STORESCP", 104))) {
            scu.onCStoreRSP(rsp, file);
        }
        assertTrue(file.exists());
    }

    static ConnectionConfig config(String remoteAet, int port) {
        ConnectionConfig config = new ConnectionConfig();
        config.setLocalAET("STATION");
        config.setRemoteAET(remoteAet);
        config.setRemoteHost("127.0.0.1");
        config.setRemotePort(port);
        return config;
    }

    /** An Encapsulated PDF object made with the 003 factory, the way ToDicom makes one. */
    static File pdfDicom(Path dir, String name, String sopClass, String patientId) throws IOException {
        Path pdf = Files.writeString(dir.resolve(name + ".pdf"), "%PDF-1.4\n" + "%".repeat(40_000) + "\n%%EOF\n");
        BaseAttributeFactory factory = new BaseAttributeFactory();
        SOPCommonModule sop = new SOPCommonModule();
        sop.setSOPClassUID(sopClass);
        sop.setTransferSyntaxUID("1.2.840.10008.1.2.1");
        sop.setSOPInstanceUID(uid());
        factory.addModule(sop);
        PatientModule patient = new PatientModule();
        patient.setPatientName("DOE^JOHN");
        patient.setID(patientId);
        factory.addModule(patient);
        GeneralStudyModule study = new GeneralStudyModule();
        study.setUIDTag(uid());
        study.setDate("20240301");
        study.setAccessionNumber("A" + patientId);
        factory.addModule(study);
        EncapsulatedDocumentSeriesModule series = new EncapsulatedDocumentSeriesModule();
        series.setUID(uid());
        series.setNumber("1");
        series.setModality("DOC");
        factory.addModule(series);
        EncapsulatedDocumentModule document = new EncapsulatedDocumentModule();
        document.setInstanceNumber("1");
        document.setBurnedInAnnotation("NO");
        document.setDocumentTitle(name + ".pdf");
        document.setEncapsulatedDocument(pdf.toFile());
        document.setMIMETypeOfEncapsulatedDocument("application/pdf");
        factory.addModule(document);
        factory.clearEmptyTags();
        factory.validate();
        File file = dir.resolve(name + ".dcm").toFile();
        factory.writeData(file);
        return file;
    }

    private static String uid() {
        return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    }
}
