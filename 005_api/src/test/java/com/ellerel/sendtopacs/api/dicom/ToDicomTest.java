/*
 * Converts a JPEG image, an MPEG video and a PDF to DICOM through TestMedia.toDicom, all under one
 * study UID. Each dcmdump output is searched for that UID and for the values expected for its
 * type: a SOP class UID and a transfer syntax for image and video, and the PDF SOP class and MIME
 * type for the PDF. A second test checks that DicomUID produces UIDs that follow the UID syntax,
 * start with the implementation class UID root and do not repeat.
 */
package com.ellerel.sendtopacs.api.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestMedia;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToDicomTest {

    @Test
    void imageVideoAndPdfToDicom(@TempDir Path dir) throws Exception {
        String studyUid = DicomUID.getStudyUID();
        Map<String, Path> inputs = Map.of(
                ConfigConstants.IMAGE_TYPE, TestMedia.image(dir, "photo.jpg"),
                ConfigConstants.VIDEO_TYPE, TestMedia.video(dir, "clip.mpg"),
                ConfigConstants.PDF_TYPE, TestMedia.pdf(dir, "report.pdf"));
        // The expected values are matched as substrings of the whole dump, so they show that each
        // value appears but not which tag holds it.
        Map<String, List<String>> expected = Map.of(
                ConfigConstants.IMAGE_TYPE, List.of("1.2.840.10008.5.1.4.1.1.7", ConfigConstants.TS_50),
                ConfigConstants.VIDEO_TYPE, List.of("1.2.840.10008.5.1.4.1.1.77.1.1.1", ConfigConstants.TS_100),
                ConfigConstants.PDF_TYPE, List.of(ConfigConstants.SOP_CLASS_PDF, "application/pdf"));

        for (Map.Entry<String, Path> input : inputs.entrySet()) {
            Path out = dir.resolve(input.getKey() + ".dcm");
            // toDicom returns a boolean for success, and the dump is read only after it is true.
            assertTrue(TestMedia.toDicom(input.getKey(), input.getValue(), out, studyUid));
            String dump = TestMedia.dcmdump(out);
            assertTrue(dump.contains(studyUid), dump);
            expected.get(input.getKey()).forEach(value -> assertTrue(dump.contains(value), value + " in " + dump));
        }
    }

    @Test
    void generatedUidsAreValidAndUnique() {
        String study = DicomUID.getStudyUID();
        List<String> uids = List.of(study, DicomUID.getStudyUID(), DicomUID.getSeriesUID(1), DicomUID.getImageUID(1));
        for (String uid : uids) {
            // A UID may be at most 64 characters, with at least two dot-separated numbers and no
            // leading zero except a lone 0; for example "1.20.3" passes and "1.02" fails.
            assertTrue(uid.length() <= 64 && uid.matches("(0|[1-9]\\d*)(\\.(0|[1-9]\\d*))+"), uid);
            assertTrue(uid.startsWith(ConfigConstants.IMPLEMENTATION_CLASS_UID + "."), uid);
        }
        // The distinct count equals the list size, so the two study UIDs differ from each other
        // and from the series and image UIDs.
        assertEquals(uids.size(), uids.stream().distinct().count());
        // Two calls with the same argument give different image UIDs, so the number passed is not
        // the only input to the UID.
        assertNotEquals(DicomUID.getImageUID(1), DicomUID.getImageUID(1));
    }
}
