/*
 * Tests the station's client jobs end to end: each test makes its media with TestMedia, sends a
 * JSON request to ClientServices or ApiServices, and for background jobs polls the matching status
 * getter through waitFor until it shows completed entries. All tests share one temporary directory
 * and the one station configured in setUp. Tests that need a network peer start a dcmtk storescp
 * or wlmscpfs and save settings with its port, and those settings stay in place until another test
 * saves its own. ClientServices is closed once after every test has run.
 */
package com.ellerel.sendtopacs.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.VideoInfo;
import com.ellerel.dicom.DcmtkPeer;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.TestMedia;
import com.ellerel.sendtopacs.api.client.types.ClientInfoData;
import com.ellerel.sendtopacs.api.client.types.ConvertAndSend;
import com.ellerel.sendtopacs.api.dicom.DicomUID;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateDicomData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.files.FileAutoForward;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station's client jobs through ClientServices and the HTTP API's jobs through ApiServices,
 * with files the tests make and dcmtk peers.
 */
class ClientServicesTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        TestMedia.station(dir);
    }

    @AfterAll
    static void tearDown() {
        ClientServices.close();
    }

    static <T> JobStatus<T> waitFor(Supplier<JobStatus<T>> status) throws InterruptedException {
        // Polls every 100 ms for at most 1200 rounds, about two minutes, while getCompleted is
        // empty; the assertion after the loop fails the test if it never filled.
        for (int i = 0; i < 1200 && status.get().getCompleted().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(status.get().getCompleted().isEmpty(), "job did not end");
        return status.get();
    }

    private static FileDataExtDicom file(Path path, String type) {
        // The tests build the same record again for lookups, e.g. done.get(file(png, "").getId()),
        // so they rely on the same path and type always giving the same id.
        return FileScanner.setFileDataDicom(path, type, "");
    }

    @Test
    void convertImageAndVideos() throws Exception {
        Path png = TestMedia.image(dir, "photo.png");
        Path avi = TestMedia.ffmpeg(dir.resolve("clip.avi"), "-f", "lavfi", "-i",
                "testsrc=size=64x48:rate=10", "-t", "2", "-c:v", "mpeg4");
        Path mpg = TestMedia.video(dir, "valid.mpg");
        ConvertFileData data = new ConvertFileData();
        // Four inputs: a PNG, an MPEG-4 AVI, an MPEG-2 MPG and a PDF, all with an empty type.
        data.getFiles().addAll(List.of(file(png, ""), file(avi, ""), file(mpg, ""), file(TestMedia.pdf(dir, "c.pdf"), "")));

        ClientServices.convert(ObjectUtils.stringJson(data));
        JobStatus<FileDataExt> status = waitFor(ClientServices::getConvertStatus);

        // All four are processed but three complete; the lookups below find the PNG, AVI and MPG
        // among them, so the PDF is not one of the completed files.
        assertEquals(4, status.getProcessed());
        assertEquals(3, status.getCompletedFiles().size(), status.toString());
        Map<String, FileDataExt> done = TestMedia.byId(status.getCompletedFiles());
        FileDataExt image = done.get(file(png, "").getId());
        // The PNG comes back as a new JPEG file with syntax TS_50.
        assertTrue(image.getPath().endsWith(".jpg") && Files.exists(Path.of(image.getPath())));
        assertEquals(ConfigConstants.TS_50, image.getTransferSyntax());
        // AUTO: an AVI has no syntax of its own and fits none, so it becomes H.264 High Profile
        FileDataExt video = done.get(file(avi, "").getId());
        assertEquals(ConfigConstants.TS_102, video.getTransferSyntax());
        assertEquals("h264", VideoInfo.getInfo(Path.of(video.getPath())).getVideoCodec());
        // MPG selects MPEG2 Main Level, which this video already fits: kept as it is
        FileDataExt valid = done.get(file(mpg, "").getId());
        assertEquals(ConfigConstants.TS_100, valid.getTransferSyntax());
        // The output path is the input path, so no new file was written for it.
        assertEquals(mpg.toString(), valid.getPath());

        // The assertion passes when either submission throws FailedException; both send the same
        // request while the first convert job may still be running.
        assertThrows(FailedException.class, () -> {
            ClientServices.convert(ObjectUtils.stringJson(data));
            ClientServices.convert(ObjectUtils.stringJson(data));
        });
        // Closes the running convert job and waits for its status to show completion again before
        // the test ends.
        ClientServices.convertClose();
        waitFor(ClientServices::getConvertStatus);
    }

    @Test
    void toDicomImageVideoAndPdf() throws Exception {
        // Patient id, name and modality apply to every file in the request; the fourth file does
        // not exist on disk.
        DicomConvertData data = new DicomConvertData();
        data.setPatientId("P7");
        data.setPatientName(new PersonData().setName("Doe^John"));
        data.setModality("XC");
        data.getFiles().addAll(List.of(file(TestMedia.image(dir, "d.jpg"), ""),
                file(TestMedia.video(dir, "d.mpg"), ""), file(TestMedia.pdf(dir, "d.pdf"), ""),
                file(dir.resolve("missing.jpg"), "")));
        DicomAttribute extra = new DicomAttribute();
        extra.setTag("0008,1090");
        extra.setValue("MODEL X");
        // The extra attribute is keyed by the first file's id, attaching tag 0008,1090 to the
        // JPEG, which the check after the loop finds in that file's dump.
        data.getAdditionalAttributes().put(data.getFiles().get(0).getId(), List.of(extra));

        ClientServices.toDicom(ObjectUtils.stringJson(data));
        JobStatus<FileDataExtDicom> status = waitFor(ClientServices::getToDicomStatus);

        // Three of the four complete; the missing file fails with a message beginning "File do not
        // exist".
        assertEquals(3, status.getCompletedFiles().size(), status.toString());
        assertTrue(status.getFailedFiles().get(0).getMessage().startsWith("File do not exist"), status.toString());
        Map<String, FileDataExtDicom> done = TestMedia.byId(status.getCompletedFiles());
        // Expected SOP class for each input in list order: JPEG, MPG, PDF.
        List<String> sopClasses = List.of("1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.77.1.1.1",
                ConfigConstants.SOP_CLASS_PDF);
        String studyUid = null;
        // Every output must carry the patient name and SENDTOPACS, and one shared study UID: the
        // first file's tag 0020000D is kept and each later file's value compared with it.
        for (int i = 0; i < 3; i++) {
            FileDataExtDicom item = done.get(data.getFiles().get(i).getId());
            assertEquals(sopClasses.get(i), item.getSopClassUid());
            String dump = TestMedia.dcmdump(Path.of(item.getPath()));
            assertTrue(dump.contains("Doe^John") && dump.contains("SENDTOPACS"), dump);
            BaseAttributes attributes = Utils.getKnownAttributesTillPixel(Path.of(item.getPath()));
            studyUid = studyUid == null ? attributes.getString(0x0020000D, "") : studyUid;
            assertEquals(studyUid, attributes.getString(0x0020000D, ""));
        }
        assertTrue(TestMedia.dcmdump(Path.of(done.get(data.getFiles().get(0).getId()).getPath())).contains("MODEL X"));
        assertEquals(ConfigConstants.TS_100, done.get(data.getFiles().get(1).getId()).getTransferSyntax());
    }

    @Test
    void decompressJpegDicom() throws Exception {
        // A JPEG-compressed DICOM file from TestMedia.dicom; after the job its syntax must be
        // TS_DEFAULT.
        Path jpeg = TestMedia.dicom(dir, "jpeg.dcm", DicomUID.getStudyUID());

        ClientServices.decompress(ObjectUtils.stringJson(List.of(file(jpeg, ConfigConstants.DICOM_TYPE))));
        JobStatus<FileDataExtDicom> status = waitFor(ClientServices::getDecompressStatus);

        assertEquals(1, status.getCompletedFiles().size(), status.toString());
        assertEquals(ConfigConstants.TS_DEFAULT, status.getCompletedFiles().get(0).getTransferSyntax());
    }

    @Test
    void forwardToStorescp() throws Exception {
        // Two DICOM files in one study, a JPEG image and a PDF, both sent as DICOM_TYPE.
        Path received = Files.createDirectories(dir.resolve("received"));
        String studyUid = DicomUID.getStudyUID();
        Path jpeg = TestMedia.dicom(dir, "f1.dcm", studyUid);
        Path pdf = dir.resolve("f2.dcm");
        TestMedia.toDicom(ConfigConstants.PDF_TYPE, TestMedia.pdf(dir, "f2.pdf"), pdf, studyUid);
        DicomConvertData data = new DicomConvertData();
        data.getFiles().addAll(List.of(file(jpeg, ConfigConstants.DICOM_TYPE), file(pdf, ConfigConstants.DICOM_TYPE)));

        // storescp writes what it receives into received; the peer is closed when the block ends.
        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", received)) {
            // A worklist port of 0 becomes 104 and is unused here; no watch folder is set.
            TestMedia.saveSettings(peer.port(), 0, "");
            data.setDeviceId("pacs");
            ClientServices.forward(ObjectUtils.stringJson(data));
            JobStatus<FileDataExtDicom> status = waitFor(ClientServices::getForwardStatus);
            // storescp takes uncompressed data only: the JPEG file is refused ...
            assertEquals(1, status.getCompletedFiles().size(), status.toString());
            assertEquals(pdf.toString(), status.getCompletedFiles().get(0).getPath());
            assertFalse(status.getFailedFiles().get(0).getMessage().isEmpty());

            // ... unless the device decompresses first
            data.setDeviceId("pacs-dec");
            ClientServices.forward(ObjectUtils.stringJson(data));
            assertEquals(2, waitFor(ClientServices::getForwardStatus).getCompletedFiles().size());
        }
        // The PDF completes in both runs and the JPEG only in the second, yet the folder holds two
        // files.
        try (var files = Files.list(received)) {
            assertEquals(2, files.count());
        }
        // An id that is not in the saved settings makes forward throw at the call, before any job
        // starts.
        data.setDeviceId("unknown");
        assertThrows(FailedException.class, () -> ClientServices.forward(ObjectUtils.stringJson(data)));
    }

    @Test
    void worklistFromWlmscpfs() throws Exception {
        Path worklists = dir.resolve("worklists");
        try (DcmtkPeer peer = DcmtkPeer.wlmscpfs("WLMSCP", worklists)) {
            // The worklist is written as dump text into a folder named after the AET, with one
            // scheduled step inside the 0040,0100 sequence.
            DcmtkPeer.writeWorklist(worklists.resolve("WLMSCP"), "doe", "(0008,0050) SH [A9]\n(0010,0010) PN [DOE^JOHN]\n"
                    + "(0010,0020) LO [P9]\n(0020,000d) UI [1.2.3.9]\n(0032,1060) LO [EXAM]\n(0040,0100) SQ\n(fffe,e000) -\n"
                    + "(0008,0060) CS [OT]\n(0040,0001) AE [STATION]\n(0040,0002) DA [20240301]\n(0040,0003) TM [0830]\n"
                    + "(0040,0006) PN [ROE]\n(0040,0007) LO [STEP]\n(0040,0009) SH [S9]\n(fffe,e00d) -\n(fffe,e0dd) -\n"
                    + "(0040,1001) SH [R9]\n");
            // Only the worklist port matters here; the PACS devices fall back to port 104.
            TestMedia.saveSettings(0, peer.port(), "");

            // "DOE" finds the stored "DOE^JOHN" only with patientNameWildCard true; the same query
            // without it finds nothing.
            List<WorklistData> found = ClientServices.worklist("{\"deviceId\":\"wl\",\"patientName\":\"DOE\",\"patientNameWildCard\":true}");
            assertEquals(1, found.size());
            assertEquals("P9", found.get(0).getPatientID());
            assertEquals("1.2.3.9", found.get(0).getStudyUID());
            assertTrue(ClientServices.worklist("{\"deviceId\":\"wl\",\"patientName\":\"DOE\"}").isEmpty());
        }
    }

    @Test
    void dicomUpdateChangesPatient() throws Exception {
        // The source file has patient id P1 from TestMedia.toDicom.
        Path dicom = TestMedia.dicom(dir, "update.dcm", DicomUID.getStudyUID());
        FileData file = file(dicom, ConfigConstants.DICOM_TYPE);
        UpdateDicomData tags = new UpdateDicomData();
        // The tags are applied to the files whose ids are listed here, which must match the ids of
        // the files in the request.
        tags.setFileIds(List.of(file.getId()));
        tags.setAnonymize(true);
        tags.setPatientName(new PersonData().setName("Roe^Jane"));
        tags.setStudyDescription("UPDATED");
        UpdateData data = new UpdateData();
        data.setFiles(List.of(file));
        data.setStudiesTags(List.of(tags));

        ClientServices.dicomUpdate(ObjectUtils.stringJson(data));
        JobStatus<FileData> status = waitFor(ClientServices::getUpdateDicomStatus);

        assertEquals(1, status.getCompletedFiles().size(), status.toString());
        BaseAttributes updated = Utils.getKnownAttributesTillPixel(Path.of(status.getCompletedFiles().get(0).getPath()));
        assertEquals("Roe^Jane", updated.getString(0x00100010, ""));
        assertEquals("UPDATED", updated.getString(0x00081030, ""));
        // anonymize blanked the patient id the file had (P1)
        assertEquals("", updated.getString(0x00100020, ""));
        // The source still holds P1, so the update wrote a new file instead of changing its input.
        assertEquals("P1", Utils.getKnownAttributesTillPixel(dicom).getString(0x00100020, ""));
    }

    @Test
    void scanAndFileViews() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("views"));
        Path image = TestMedia.image(folder, "v.jpg");
        Path video = TestMedia.video(folder, "v.mpg");
        Path dicom = TestMedia.dicom(folder, "v.dcm", DicomUID.getStudyUID());

        // The folder holds three media files: the JPEG that TestMedia.dicom wrote was deleted
        // again before the scan.
        assertEquals(3, ClientServices.scanFiles(ObjectUtils.stringJson(List.of(folder.toString()))).getFiles().size());

        for (Path path : List.of(image, video, dicom)) {
            // Each kind of media, image, video and DICOM, must give a thumbnail file that ImageIO
            // can read.
            FileData thumb = ClientServices.thumbnail(ObjectUtils.stringJson(file(path, "")));
            assertNotNull(javax.imageio.ImageIO.read(Path.of(thumb.getPath()).toFile()), path.toString());
        }
        FileData pixels = ClientServices.pixelData(ObjectUtils.stringJson(file(dicom, "")));
        assertTrue(pixels.getPath().endsWith(".jpg"));
        assertNotNull(javax.imageio.ImageIO.read(Path.of(pixels.getPath()).toFile()));
        // The tags of the DICOM file include its P1 patient id; asking for the tags of a plain
        // JPEG throws FailedException.
        assertTrue(ClientServices.readTags(ObjectUtils.stringJson(file(dicom, ""))).getAttributes().contains("P1"));
        assertThrows(FailedException.class, () -> ClientServices.readTags(ObjectUtils.stringJson(file(image, ""))));
        // The raw media info of the video names its codec, mpeg2video.
        assertTrue(ClientServices.readMediaInfo(ObjectUtils.stringJson(file(video, ""))).getRawInfo().contains("mpeg2video"));
        // A file that does not exist throws IllegalArgumentException rather than FailedException.
        assertThrows(IllegalArgumentException.class,
                () -> ClientServices.thumbnail(ObjectUtils.stringJson(file(folder.resolve("none.jpg"), ""))));

        // only files inside the temp directory are deleted
        ClientServices.cleanFiles(ObjectUtils.stringJson(List.of(pixels.getPath(), image.toString())));
        assertFalse(Files.exists(Path.of(pixels.getPath())));
        assertTrue(Files.exists(image));
    }

    @Test
    void apiConvertDicomSendAndEcho() throws Exception {
        // Four inputs in one folder, passed as a single folder path in fileList; the PACS device
        // "pacs-dec" decompresses before sending.
        Path in = Files.createDirectories(dir.resolve("api-in"));
        TestMedia.image(in, "a.png");
        TestMedia.pdf(in, "b.pdf");
        TestMedia.dicom(in, "c.dcm", DicomUID.getStudyUID());
        TestMedia.video(in, "d.mpg");
        Path received = Files.createDirectories(dir.resolve("api-received"));
        ConvertAndSend data = new ConvertAndSend();
        data.setDeviceId("pacs-dec");
        data.setPatientId("API1");
        data.getFileList().add(in.toString());

        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", received)) {
            TestMedia.saveSettings(peer.port(), 0, "");
            // Called without waitFor: the returned status is checked at once as the final result.
            JobStatus<FileDataExtDicom> result = ApiServices.convertDicomSend(ObjectUtils.stringJson(data));

            assertEquals(4, result.getTotal());
            assertEquals(3, result.getCompletedFiles().size(), result.toString());
            // an MPEG video is not decompressed, and storescp takes uncompressed data only
            assertEquals(1, result.getFailedFiles().size());
            // The failed file is the one made from d.mpg, whose output name starts with "d_".
            assertTrue(result.getFailedFiles().get(0).getName().startsWith("d_"), result.toString());
            try (var files = Files.list(received)) {
                List<String> dumps = files.map(ClientServicesTest::dump).toList();
                assertEquals(3, dumps.size());
                assertEquals(2, dumps.stream().filter(item -> item.contains("API1")).count());
            }

            // The echo request is built as raw JSON aimed at the running storescp's port; the
            // result is read as a map and its "success" entry must be true.
            String echo = "{\"remoteAet\":\"STORESCP\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + peer.port() + "}";
            assertEquals(true, ((Map<?, ?>) ApiServices.makeEcho(echo)).get("success"));
        }
        data.setDeviceId("unknown");
        // An unknown device id makes convertDicomSend throw instead of returning a status.
        assertThrows(FailedException.class, () -> ApiServices.convertDicomSend(ObjectUtils.stringJson(data)));
    }

    /**
     * Wraps the checked exception so dcmdump can run inside a stream's map.
     */
    private static String dump(Path file) {
        try {
            return TestMedia.dcmdump(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void validateAttributeAndGeneratePatient() {
        // A well-formed tag with a valid date comes back with its tag; a tag not in "gggg,eeee"
        // form throws some RuntimeException, and a date that cannot exist throws FailedException.
        assertEquals("0010,0030", ClientServices.validateAttribute("{\"tag\":\"0010,0030\",\"value\":\"20200102\"}").getTag());
        assertThrows(RuntimeException.class, () -> ClientServices.validateAttribute("{\"tag\":\"10,30\",\"value\":\"x\"}"));
        assertThrows(FailedException.class, () -> ClientServices.validateAttribute("{\"tag\":\"0010,0030\",\"value\":\"2020-31-99\"}"));

        assertFalse(ClientServices.generatePatient().getPatientId().isEmpty());
        // Generated study UIDs begin with IMPLEMENTATION_CLASS_UID.
        assertTrue(ClientServices.generatePatient().getStudyUid().startsWith(ConfigConstants.IMPLEMENTATION_CLASS_UID));
    }

    @Test
    void connectAndWatchersStopAtDemoGate() {
        // a watch folder that exists: only the DEMO license keeps the watchers from running
        TestMedia.saveSettings(0, 0, dir.toString());
        // The working directory is set through JSON; the client info then reports it, a license
        // path ending with LIC_NAME and the supported video syntaxes.
        ClientServices.setClient(ObjectUtils.stringJson(Map.of("workingDir", dir.toString())));
        ClientInfoData info = ClientServices.getClientInfoData();
        assertEquals(dir.toString(), info.getWorkingDir());
        assertTrue(info.getLicPath().endsWith(ConfigConstants.LIC_NAME));
        assertEquals(ConfigConstants.VIDEO_TS, info.getSupportVideoTs());

        // With the DEMO license, updateMonitor returns false, the monitor reports not running and
        // a new FileAutoForward does not start.
        assertTrue(InfoService.isDemo());
        assertFalse(ClientServices.client.updateMonitor());
        assertFalse(ClientServices.monitorStatus().isRunning());
        assertFalse(new FileAutoForward(ClientServices.getClientSettings()).start());
    }
}
