/*
 * Checks Decompress.convert on lists of scanned file records. A compressed DICOM file is rewritten
 * under the configured temp directory with the default transfer syntax. Other kinds of file, paths
 * that do not exist and non-DICOM files are counted as processed but give neither completed nor
 * failed entries. Every result is read back through the JobStatus that getStatus returns after
 * convert. An empty list is rejected, and its reason is left in the status error.
 */
package com.ellerel.sendtopacs.api.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestMedia;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecompressTest {

    @Test
    void decompressJpegDicom(@TempDir Path dir) throws Exception {
        Path jpeg = TestMedia.dicom(dir, "jpeg.dcm", DicomUID.getStudyUID());
        Decompress decompress = new Decompress();

        // setFileDataDicom builds the record from the path and the DICOM type; the third argument
        // is passed empty.
        decompress.convert(List.of(FileScanner.setFileDataDicom(jpeg, ConfigConstants.DICOM_TYPE, "")));

        JobStatus<FileDataExtDicom> status = decompress.getStatus();
        assertEquals("DECOMPRESS", status.getJobType());
        assertEquals(1, status.getProcessed());
        assertEquals(1, status.getCompletedFiles().size(), status.toString());
        FileDataExtDicom done = status.getCompletedFiles().get(0);
        // The output location comes from the completed record, not from the input, so the cleanup
        // below goes by it.
        Path out = Path.of(done.getPath());
        try {
            assertTrue(out.startsWith(Config.getConfig().getTempDir()), out.toString());
            assertEquals(ConfigConstants.TS_DEFAULT, done.getTransferSyntax());
            assertTrue(TestMedia.dcmdump(out).contains("1.2.840.10008.5.1.4.1.1.7"));
        } finally {
            // The output sits under the shared config temp directory, not under @TempDir, so its
            // folder is removed recursively in finally, even when an assertion fails.
            PathUtils.deleteDirectory(out.getParent(), true);
        }
    }

    @Test
    void filesThatNeedNoDecompressionAreSkipped(@TempDir Path dir) throws Exception {
        String studyUid = DicomUID.getStudyUID();
        Path pdf = dir.resolve("pdf.dcm");
        Path video = dir.resolve("video.dcm");
        TestMedia.toDicom(ConfigConstants.PDF_TYPE, TestMedia.pdf(dir, "a.pdf"), pdf, studyUid);
        TestMedia.toDicom(ConfigConstants.VIDEO_TYPE, TestMedia.video(dir, "a.mpg"), video, studyUid);
        Decompress decompress = new Decompress();

        // Only a.pdf gets the PDF type, chosen by its extension; pdf.dcm, video.dcm and the absent
        // missing.dcm are all labelled DICOM. Four inputs are processed, and none completes or
        // fails, so each of them is skipped rather than reported as an error.
        decompress.convert(List.of(pdf, video, dir.resolve("missing.dcm"), dir.resolve("a.pdf")).stream()
                .map(path -> FileScanner.setFileDataDicom(path, PathUtils.getPathExt(path).equals("pdf")
                        ? ConfigConstants.PDF_TYPE : ConfigConstants.DICOM_TYPE, ""))
                .toList());

        assertEquals(4, decompress.getStatus().getProcessed());
        assertEquals(0, decompress.getStatus().getCompletedFiles().size());
        assertEquals(0, decompress.getStatus().getFailedFiles().size());
        // The status is updated even by a call that throws, so after the empty list its error
        // holds the refusal message.
        assertThrows(IllegalArgumentException.class, () -> decompress.convert(List.of()));
        assertEquals("No files to decompress", decompress.getStatus().getError());
    }
}
