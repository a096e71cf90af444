/*
 * Builds the inputs the API tests need: small images through ImageIO, videos through the ffmpeg
 * command line, a minimal PDF written as text, and DICOM files made by ToDicom from those. station
 * must run before any client test: it loads the configuration, points the station settings at a
 * private folder under the test directory and hands them to the shared client. saveSettings then
 * replaces the device and watcher settings by sending JSON through ClientServices. The external
 * tools ffmpeg and dcmdump run as processes through run, which fails the calling test on a nonzero
 * exit code.
 */
package com.ellerel.sendtopacs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.DicomUID;
import com.ellerel.sendtopacs.api.dicom.ToDicom;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.ObjectUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Small media the tests make themselves, their DICOM forms through ToDicom, and the station the
 * client tests run on.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /**
     * An image in the format its name's extension names (jpg, png).
     */
    public static Path image(Path dir, String name) throws IOException {
        // The 32x24 size matches the columns and rows toDicom sets for images; the orange
        // rectangle at (4,4) keeps the picture from being a single flat colour.
        BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = img.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(4, 4, 16, 12);
        Path file = dir.resolve(name);
        // The format name is the text after the last dot, e.g. "photo.png" gives "png"; a name
        // with no dot passes the whole name, since lastIndexOf returns -1.
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file.toFile());
        return file;
    }

    public static Path video(Path dir, String name) throws Exception {
        // One second of ffmpeg's generated test pattern at 64x48 and 10 frames per second, encoded
        // as MPEG-2 video; 64x48 matches the columns and rows toDicom sets for video.
        return ffmpeg(dir.resolve(name), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-c:v", "mpeg2video");
    }

    /**
     * ffmpeg with the given input and codec arguments, writing out.
     */
    public static Path ffmpeg(Path out, String... args) throws Exception {
        // "-v error" keeps the captured output short and "-y" overwrites an existing output; the
        // output path is added last, after all input and codec arguments.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        cmd.add(out.toString());
        run(cmd);
        return out;
    }

    public static Path pdf(Path dir, String name) throws IOException {
        // A PDF header, a catalog and a page tree with no pages, written as ASCII text.
        return Files.writeString(dir.resolve(name), "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n", StandardCharsets.US_ASCII);
    }

    /**
     * A JPEG (TS .4.50) secondary capture image of the study.
     */
    public static Path dicom(Path dir, String name, String studyUid) throws IOException {
        // The JPEG is written next to out with ".jpg" appended, e.g. "jpeg.dcm.jpg", converted as
        // the image type, then deleted so only the DICOM file stays in dir; a failed conversion
        // fails the test.
        Path out = dir.resolve(name);
        assertTrue(toDicom(ConfigConstants.IMAGE_TYPE, image(dir, name + ".jpg"), out, studyUid));
        Files.delete(dir.resolve(name + ".jpg"));
        return out;
    }

    public static boolean toDicom(String type, Path in, Path out, String studyUid) {
        // Fixed patient id P1, family name Doe and station TESTSTATION; the client tests look for
        // P1 in tags and dumps of files made here.
        StudyData study = new StudyData();
        study.setStudyUid(studyUid);
        study.setPatientId("P1");
        PersonData patient = new PersonData();
        patient.setFamilyName("Doe");
        study.setPatientName(patient);
        study.setStationName("TESTSTATION");

        SeriesData series = new SeriesData();
        // Series and instance UIDs come from DicomUID with index 1, so every file made here has
        // series number and instance number 1.
        series.setSeriesUID(DicomUID.getSeriesUID(1));
        series.setSeriesNumber(1);
        series.setModality("OT");

        InstanceData instance = new InstanceData();
        instance.setDataType(type);
        instance.setInstanceUID(DicomUID.getImageUID(1));
        instance.setInstanceNumber(1);
        instance.setFilePathIn(in.toFile());
        instance.setFilePathOut(out.toFile());
        // A PDF gets the PDF SOP class and the default syntax with no image size; any other type
        // takes entry 1 of SOP_CLASS for video or entry 0 otherwise, with TS_100 or TS_50.
        if (ConfigConstants.PDF_TYPE.equals(type)) {
            instance.setSopClassUID(ConfigConstants.SOP_CLASS_PDF);
            instance.setTransferSyntaxUID(ConfigConstants.TS_DEFAULT);
        } else {
            boolean video = ConfigConstants.VIDEO_TYPE.equals(type);
            instance.setSopClassUID(ConfigConstants.SOP_CLASS.get(video ? 1 : 0).getSopClass());
            instance.setTransferSyntaxUID(video ? ConfigConstants.TS_100 : ConfigConstants.TS_50);
            instance.setColumns(video ? 64 : 32);
            instance.setRows(video ? 48 : 24);
        }
        return ToDicom.convertToDicom(study, series, instance, List.of());
    }

    /**
     * dcmdump's output; the dump must succeed.
     */
    public static String dcmdump(Path file) throws Exception {
        // The output has stderr merged in; callers search it as one string for values such as the
        // patient name.
        return run(List.of("dcmdump", "-Un", file.toString()));
    }

    public static void station(Path dir) {
        // Configuration is loaded first, and the settings are pointed at dir/private before they
        // are loaded, so they come from the test directory; the client keeps them for every later
        // test.
        Config.loadConfigData();
        StationSettings settings = new StationSettings();
        settings.setPrivateConfigData(dir.resolve("private"));
        settings.loadSettingsData();
        ClientServices.client.setSettings(settings);
    }

    /**
     * Saves settings through the client: a PACS device "pacs" (decompressing "pacs-dec") and a
     * worklist device "wl" on 127.0.0.1 at the given ports, and a watch folder.
     */
    public static StationSettingsData saveSettings(int pacsPort, int wlPort, String watchDir) {
        // Both PACS entries share the AET, address and port, and only "pacs-dec" ends with "dec"
        // and decompresses. A port of 0 or less becomes 104, e.g. saveSettings(0, 11112, "") gives
        // both PACS devices 104 and the worklist 11112.
        StationSettingsData data = new StationSettingsData();
        for (String id : List.of("pacs", "pacs-dec")) {
            PacsDeviceData pacs = new PacsDeviceData();
            pacs.setId(id);
            pacs.setAet("STORESCP");
            pacs.setAddress("127.0.0.1");
            pacs.setPort(pacsPort > 0 ? pacsPort : 104);
            pacs.setDecompress(id.endsWith("dec"));
            data.getPacsDevices().add(pacs);
        }
        WorklistDeviceData wl = new WorklistDeviceData();
        wl.setId("wl");
        wl.setAet("WLMSCP");
        wl.setAddress("127.0.0.1");
        wl.setPort(wlPort > 0 ? wlPort : 104);
        data.getWorklistDevices().add(wl);
        WatcherData watcher = new WatcherData();
        watcher.setDirectory(watchDir);
        data.getWatchers().add(watcher);
        // Sent in its JSON form, as a client request would be, and the result of setClientSettings
        // is returned.
        return ClientServices.setClientSettings(ObjectUtils.stringJson(data));
    }

    public static <T extends FileData> Map<String, T> byId(List<T> files) {
        // LinkedHashMap keeps the list order; a later file with an id already present replaces the
        // value but keeps the first one's position.
        Map<String, T> result = new LinkedHashMap<>();
        files.forEach(item -> result.put(item.getId(), item));
        return result;
    }

    private static String run(List<String> cmd) throws Exception {
        // Stderr is merged into stdout so one read drains both streams, and the read finishes
        // before waitFor; a nonzero exit fails the test with the command and its output as the
        // message.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), cmd + ": " + out);
        return out;
    }
}
