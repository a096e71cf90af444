/*
 * Runs FileScanner.getFiles over a folder that mixes image, video, PDF, one DICOM file, a DICOMDIR
 * and two zip archives, with a separate temp root for extraction. The returned records are checked
 * by name for their type, for an id equal to the file CRC, for transfer syntax and for order by
 * path. The study list must group file ids by study UID. Archive content is extracted under temp,
 * and entries that yield nothing are removed, as is the folder of an archive with no usable
 * content. A second test repeats the archive case under the Turkish default locale.
 */
package com.ellerel.sendtopacs.api.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestMedia;
import com.ellerel.sendtopacs.api.dicom.DicomUID;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.ScannedDicomData;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScannerTest {

    @Test
    void scanFolderWithMediaDicomAndArchives(@TempDir Path dir, @TempDir Path temp) throws Exception {
        String studyA = DicomUID.getStudyUID();
        String studyB = DicomUID.getStudyUID();
        Path input = Files.createDirectories(dir.resolve("in"));
        Path staging = Files.createDirectories(dir.resolve("staging"));
        TestMedia.image(input, "photo.jpg");
        TestMedia.video(input, "clip.mpg");
        TestMedia.pdf(input, "report.pdf");
        TestMedia.dicom(input, "single.dcm", studyA);
        // DICOMDIR is only plain text; the expected map leaves it out because the scanner skips it
        // by name, not by content.
        Files.writeString(input.resolve("DICOMDIR"), "skipped by name");
        // DICOM files without extension are found by probing; the text file is extracted and removed
        zip(input.resolve("archive.zip"), TestMedia.dicom(staging, "IM0001", studyA),
                TestMedia.dicom(staging, "IM0002", studyB), Files.writeString(staging.resolve("notes.txt"), "x"));
        // junk.zip holds nothing but notes.txt, so its extraction gives no usable file; the
        // directory check below expects no folder left for it.
        zip(input.resolve("junk.zip"), staging.resolve("notes.txt"));

        // getFiles takes the input paths as strings, plus the root under which archives are
        // extracted.
        ScannedData result = FileScanner.getFiles(List.of(input.toString()), temp);

        // Collectors.toMap throws on a duplicate key, so this also asserts that each file name
        // appears only once.
        Map<String, FileDataExtDicom> files = result.getFiles().stream()
                .collect(Collectors.toMap(FileDataExtDicom::getName, item -> item));
        assertEquals(Map.of("photo.jpg", ConfigConstants.IMAGE_TYPE, "clip.mpg", ConfigConstants.VIDEO_TYPE,
                        "report.pdf", ConfigConstants.PDF_TYPE, "single.dcm", ConfigConstants.DICOM_TYPE,
                        "IM0001", ConfigConstants.DICOM_TYPE, "IM0002", ConfigConstants.DICOM_TYPE),
                result.getFiles().stream().collect(Collectors.toMap(FileDataExtDicom::getName, FileDataExtDicom::getFileType)));
        // The id of each record equals Utils.getCRC of its path, and the study lists below refer
        // to files by this id.
        result.getFiles().forEach(item -> assertEquals(Utils.getCRC(item.getPath()), item.getId()));
        // The transfer syntax is also filled in for a DICOM file that came out of an archive and
        // has no extension.
        assertEquals(ConfigConstants.TS_50, files.get("IM0002").getTransferSyntax());
        // The path list is compared with a sorted copy of itself, which asserts that getFiles
        // returns its records ordered by path.
        assertEquals(result.getFiles().stream().map(FileDataExtDicom::getPath).sorted().toList(),
                result.getFiles().stream().map(FileDataExtDicom::getPath).toList());

        Map<String, ScannedDicomData> studies = result.getStudies().stream()
                .collect(Collectors.toMap(ScannedDicomData::getStudyUid, item -> item));
        assertEquals(2, studies.size());
        // single.dcm, found in the folder, and IM0001, found in the archive, share studyA; both
        // sides are sorted because the order of ids within a study is not asserted.
        assertEquals(List.of(files.get("single.dcm").getId(), files.get("IM0001").getId()).stream().sorted().toList(),
                studies.get(studyA).getFileIds().stream().sorted().toList());
        assertEquals(List.of(files.get("IM0002").getId()), studies.get(studyB).getFileIds());

        // archive content is extracted under temp; what was not used is gone, as is the junk archive's folder
        Path extracted = Path.of(files.get("IM0001").getPath());
        assertTrue(extracted.startsWith(temp) && Files.exists(extracted));
        try (Stream<Path> left = Files.walk(temp)) {
            // After the scan only one directory remains under temp: the one archive.zip was
            // extracted into. The junk.zip folder is gone.
            assertEquals(List.of(extracted.getParent()), left.filter(Files::isDirectory)
                    .filter(path -> !path.equals(temp)).toList());
        }
        try (Stream<Path> left = Files.list(extracted.getParent())) {
            // That folder holds two entries, IM0001 and IM0002, so notes.txt, extracted next to
            // them, has been deleted.
            assertEquals(2, left.count());
        }
    }

    @Test
    void archiveIsExtractedUnderTurkishLocale(@TempDir Path dir, @TempDir Path temp) throws Exception {
        Path archive = dir.resolve("archive.zip");
        zip(archive, TestMedia.image(dir, "photo.jpg"));
        Locale locale = Locale.getDefault();
        // "zip" upper-cased in Turkish is "Z\u0130P"
        Locale.setDefault(new Locale("tr"));
        try {
            ScannedData result = FileScanner.getFiles(List.of(archive.toString()), temp);

            // The image inside the archive is found, so the .zip extension was recognised despite
            // the locale.
            assertEquals(List.of("photo.jpg"), result.getFiles().stream().map(FileDataExtDicom::getName).toList());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Stores each file under its bare file name, so every entry sits at the archive root; giving
     * two files of the same name would make ZipOutputStream throw.
     */
    private static void zip(Path zipFile, Path... files) throws Exception {
        try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
    }
}
