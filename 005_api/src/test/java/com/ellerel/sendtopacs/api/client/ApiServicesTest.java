package com.ellerel.sendtopacs.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.DcmtkPeer;
import com.ellerel.sendtopacs.api.TestMedia;
import com.ellerel.sendtopacs.api.client.types.ConvertAndSend;
import com.ellerel.sendtopacs.api.dicom.DicomUID;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP API's jobs through ApiServices against storescp.
 */
class ApiServicesTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        ClientTestSupport.station(dir);
    }

    @AfterAll
    static void tearDown() {
        ClientServices.close();
    }

    @Test
    void convertDicomSendAndEcho() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        ClientTestSupport.png(in, "a.png");
        TestMedia.pdf(in, "b.pdf");
        TestMedia.dicom(in, "c.dcm", DicomUID.getStudyUID());
        Path video = TestMedia.video(in, "d.mpg");
        Path received = Files.createDirectories(dir.resolve("received"));
        ConvertAndSend data = new ConvertAndSend();
        data.setDeviceId("pacs-dec");
        data.setPatientId("API1");
        data.getFileList().add(in.toString());

        try (DcmtkPeer peer = DcmtkPeer.storescp("STORESCP", received)) {
            ClientTestSupport.saveSettings(null, peer.port(), 0, "");
            JobStatus<FileDataExtDicom> result = ApiServices.convertDicomSend(ObjectUtils.stringJson(data));

            assertEquals(4, result.getTotal());
            assertEquals(3, result.getCompletedFiles().size(), result.toString());
            // an MPEG video is not decompressed, and storescp takes uncompressed data only
            assertEquals(1, result.getFailedFiles().size());
            assertTrue(result.getFailedFiles().get(0).getName().startsWith("d_"), result.toString());
            try (var files = Files.list(received)) {
                List<String> dumps = files.map(file -> dump(file)).toList();
                assertEquals(3, dumps.size());
                assertEquals(2, dumps.stream().filter(item -> item.contains("API1")).count());
            }

            String echo = "{\"remoteAet\":\"STORESCP\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + peer.port() + "}";
            assertEquals(true, ((java.util.Map<?, ?>) ApiServices.makeEcho(echo)).get("success"));
        }
        data.setDeviceId("unknown");
        assertThrows(FailedException.class, () -> ApiServices.convertDicomSend(ObjectUtils.stringJson(data)));
    }

    private static String dump(Path file) {
        try {
            return TestMedia.dcmdump(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
