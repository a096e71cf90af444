/*
 * Turns a list of file and directory paths into a ScannedData holding file entries and DICOM study
 * summaries. getFiles feeds each path to scanFiles, which walks directories and hands every
 * regular file to prepareFile. prepareFile then skips the file, extracts an archive into a random
 * folder under the temp directory and rescans it recursively, or records a supported or
 * DICOM-looking file through addFile. Files are identified by a CRC of their path string, and that
 * id keeps duplicates out of the file list and the study file lists. Files inside the temp
 * directory that are not kept are deleted as the scan goes.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.dicom.ServiceUtils;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.ScannedDicomData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileScanner {

    private static final Logger LOG = LoggerFactory.getLogger(FileScanner.class);

    private FileScanner() {
    }

    /**
     * Top-level paths are scanned with clean set to false, so emptied temp folders are not removed
     * here. Each path gets the date taken from its own file.
     */
    public static ScannedData getFiles(List<String> findFiles, Path tempDirectory) {
        ScannedData result = new ScannedData();
        findFiles.stream()
                .filter(file -> !Common.isEmpty(file))
                .forEach(file -> {
                    Path filePath = Paths.get(file);
                    scanFiles(result, filePath, tempDirectory, false, DateTimeUtils.fileToDateTime(filePath));
                });
        // Sorting uses String.compareTo on the path and is case-sensitive: '/in/B.dcm' sorts
        // before '/in/a.dcm' because 'B' is 66 and 'a' is 97.
        result.getFiles().sort((o1, o2) -> o1.getPath().compareTo(o2.getPath()));
        LOG.debug("Scanned data:{}", result);
        return result;
    }

    public static void scanFiles(ScannedData result, Path filePath, Path tempDirectory, boolean clean, String fileDateTime) {
        if (!PathUtils.pathExist(filePath)) {
            LOG.error("File not found:{}", filePath);
            return;
        }
        if (filePath.toFile().isFile()) {
            prepareFile(result, filePath, tempDirectory, clean, fileDateTime);
        } else {
            // The Files.walk stream must be closed to release directory handles, hence the
            // try-with-resources. An exception mid-walk is logged, and the remaining entries of
            // that directory are not processed.
            try (Stream<Path> stream = Files.walk(filePath)) {
                // Reverse path order lists deeper entries first, e.g. /d/x/y.dcm before /d/x and
                // /d. Directories are then dropped, so only regular files reach prepareFile, each
                // with its own file date.
                stream
                        .sorted(Comparator.reverseOrder())
                        .filter(itemPath -> itemPath.toFile().isFile())
                        .forEach(itemPath -> prepareFile(result, itemPath, tempDirectory, clean, DateTimeUtils.fileToDateTime(itemPath)));
            } catch (Exception e) {
                LOG.error("Failed read directory:{}", filePath, e);
            }
        }
    }

    public static void prepareFile(ScannedData result, Path filePath, Path tempDirectory, boolean clean, String fileDateTime) {
        // The extension is upper-cased, so the configured extension sets are compared in upper
        // case; Locale.ROOT keeps "zip" "ZIP" under every default locale.
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        if (Config.skipFileName(filePath)) {
            LOG.debug("Skip file:{}", filePath);
        } else if (Config.getConfig().getSupportArchiveFileExt().contains(ext)) {
            Path tmpDir = tempDirectory.resolve(Config.generateRandomName());
            PathUtils.createDirectory(tmpDir);
            unzip(filePath, tmpDir, ext);
            if (PathUtils.isDirEmpty(tmpDir)) {
                PathUtils.deletePath(tmpDir);
            } else {
                ScannedData resultTemp = new ScannedData();
                // The extracted folder is passed as both the scan root and the temp directory. As
                // a result, files inside it that are not kept, and nested archives, are deleted by
                // cleanFiles during the rescan.
                scanFiles(resultTemp, tmpDir, tmpDir, clean, DateTimeUtils.fileToDateTime(filePath));
                mergeResults(result, resultTemp, tmpDir);
            }
            // The archive itself is deleted only when its path lies inside the temp directory, as
            // an archive extracted from an outer one does. An archive outside it is left in place.
            cleanFiles(filePath, tempDirectory, clean);
        } else {
            boolean removeFile = true;
            if (Config.isSupportedFileExt(ext)) {
                FileDataExtDicom item = setFileDataDicom(filePath, Config.getFileType(ext), fileDateTime);
                addFile(result, item, filePath);
                removeFile = false;
            } else if (!Config.getConfig().getSkipFileExt().contains(ext)) {
                LOG.warn("File unknown extension:{}, try check as DICOM:{}", ext, filePath);
                // An unknown extension is probed by content, and a file that passes is recorded
                // with type DICOM.
                if (Utils.isDicom(filePath)) {
                    FileDataExtDicom item = setFileDataDicom(filePath, "DICOM", fileDateTime);
                    addFile(result, item, filePath);
                    removeFile = false;
                } else if (!ext.isEmpty()) {
                    Config.getConfig().getSkipFileExt().add(ext);
                }
            }
            if (removeFile) {
                cleanFiles(filePath, tempDirectory, clean);
            }
        }
    }


    private static void addFile(ScannedData result, FileDataExtDicom item, Path filePath) {
        // Ids are the CRC of the path string, so a path seen twice is added once, and its DICOM
        // header is read only the first time.
        if (!result.hasFileId(item.getId())) {
            result.getFiles().add(item);
            setDicomStudyData(result, item, filePath);
        }
    }

    private static void cleanFiles(Path filePath, Path tempDirectory, boolean clean) {
        // Containment is a plain string test on the path text. When clean is set, the temp
        // directory is also removed, but only if it is now empty.
        if (filePath.toString().contains(tempDirectory.toString())) {
            PathUtils.deletePath(filePath);
            if (clean) {
                PathUtils.deleteEmptyDirectory(tempDirectory);
            }
        }
    }

    private static void mergeResults(ScannedData result, ScannedData resultTemp, Path tmpDir) {
        // An archive that yielded no usable file has its whole extracted tree deleted. Otherwise
        // the tree is kept because the new file entries point into it. Studies already in result
        // absorb the incoming ones, and only unmatched studies are appended.
        if (resultTemp.getFiles().isEmpty()) {
            PathUtils.deleteDirectory(tmpDir, true);
        } else {
            result.getFiles().addAll(resultTemp.getFiles().stream()
                    .filter(item -> !result.hasFileId(item.getId()))
                    .toList());
            for (ScannedDicomData study : resultTemp.getStudies()) {
                if (!result.updatedExistingStudy(study)) {
                    result.getStudies().add(study);
                }
            }
        }
    }

    private static void setDicomStudyData(ScannedData result, FileDataExtDicom item, Path filePath) {
        // Only entries typed DICOM get study data, whether that type came from the configured
        // extension or from the content probe. Other supported types are listed as files only.
        if (!"DICOM".equals(item.getFileType())) {
            return;
        }
        BaseAttributes attr = Utils.getKnownAttributesTillPixel(filePath);
        // A null header read leaves the file without a study, transfer syntax or SOP class.
        if (attr == null) {
            return;
        }
        String studyUid = attr.getString(Tag.StudyInstanceUID, "");
        String charset = attr.getString(Tag.SpecificCharacterSet, "");
        String modality = attr.getString(Tag.Modality, "");
        int seriesNumber = Common.getInt(attr.getString(Tag.SeriesNumber, ""));

        // updatedExistingStudy decides whether this file joins an existing study entry. When it
        // returns false, a new study is built from the header with this file's id as its first id.
        if (!result.updatedExistingStudy(studyUid, modality, charset, seriesNumber, item.getId())) {
            ScannedDicomData study = getDicomData(attr, studyUid, modality, charset, seriesNumber);
            study.getFileIds().add(item.getId());
            result.getStudies().add(study);
        }
        item.setTransferSyntax(attr.getString(Tag.TransferSyntaxUID, ""));
        item.setSopClassUid(attr.getString(Tag.SOPClassUID, ""));
        attr.clear();
    }

    private static ScannedDicomData getDicomData(BaseAttributes attr, String studyUid, String modality, String charset, int seriesNumber) {
        ScannedDicomData item = new ScannedDicomData();
        item.setStudyUid(studyUid);
        item.setModality(modality);
        item.setCharset(charset);
        item.setSeriesNumber(seriesNumber);
        item.setAccessionNumber(attr.getString(Tag.AccessionNumber, ""));
        // The birth date, study date and study time pass through ServiceUtils reformatting. The
        // other fields are copied as read, with an empty string for a missing tag.
        item.setPatientBirthDate(ServiceUtils.reformatDate(attr.getString(Tag.PatientBirthDate, "")));
        item.setPatientId(attr.getString(Tag.PatientID, ""));
        item.setPatientName(new PersonData().setName(attr.getString(Tag.PatientName, "")));
        item.setPatientSex(attr.getString(Tag.PatientSex, ""));
        item.setStudyDate(ServiceUtils.reformatDate(attr.getString(Tag.StudyDate, "")));
        item.setStudyTime(ServiceUtils.reformatTime(attr.getString(Tag.StudyTime, "")));
        item.setStudyDescription(attr.getString(Tag.StudyDescription, ""));
        item.setStudyId(attr.getString(Tag.StudyID, ""));
        return item;
    }

    public static FileData setFileData(Path filePath, String fileType, String dateTime) {
        FileData data = new FileData();
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        data.setDateTime(dateTime);
        return data;
    }

    public static FileDataExtDicom setFileDataDicom(Path filePath, String fileType, String dateTime) {
        FileDataExtDicom data = new FileDataExtDicom();
        // This method and setFileData fill the same fields. The id depends on the path text only,
        // so the same file reached by two different path strings gets two ids.
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        data.setDateTime(dateTime);
        return data;
    }

    public static void unzip(Path fileZip, Path tempDirectory, String ext) {
        // 7-Zip is tried first for any archive type, and the built-in reader is a fallback for ZIP
        // only. Other archive types therefore leave an empty folder, which prepareFile deletes,
        // when 7-Zip is missing or fails.
        if (unzipWith7z(fileZip, tempDirectory)) {
            return;
        }

        if (!"ZIP".equals(ext)) {
            return;
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip.toFile()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                Path newFile = tempDirectory.resolve(zipEntry.getName()).normalize();
                // Example: the entry '../evil.txt' normalizes to a path in the parent of
                // tempDirectory, which fails the startsWith check.
                if (!newFile.startsWith(tempDirectory.normalize())) {
                    // entry would be written outside the target directory
                    LOG.warn("Skip zip entry outside target directory:{}", zipEntry.getName());
                } else if (zipEntry.isDirectory()) {
                    PathUtils.createDirectory(newFile);
                } else {
                    unzipItem(zis, newFile);
                    PathUtils.setFileDateTime(newFile, zipEntry.getLastModifiedTime(), zipEntry.getLastAccessTime(), zipEntry.getCreationTime());
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception | OutOfMemoryError e) {
            LOG.error("Failed to unzip {}->{}", fileZip, tempDirectory, e);
            // On any failure, including running out of memory, the target folder is removed along
            // with anything already extracted.
            PathUtils.deleteDirectory(tempDirectory, true);
        }
    }

    private static void unzipItem(ZipInputStream zis, Path newFile) throws IOException {
        byte[] buffer = new byte[1024];
        try (FileOutputStream fos = new FileOutputStream(newFile.toFile())) {
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the current entry.
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }

    private static boolean unzipWith7z(Path fileZip, Path tempDirectory) {
        if (!PathUtils.pathExist(Config.getConfig().getZip7Path())) {
            return false;
        }
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(300L);
        // The x command extracts with full paths, -o sets the output folder with no space after
        // the switch, and -y answers yes to every prompt, so the run does not wait on overwrite
        // questions during its 300-second limit.
        procData.addCmd(
                CmdUtils.wrapPath(Config.getConfig().getZip7Path()),
                "x",
                CmdUtils.wrapPath(fileZip.toAbsolutePath()),
                "-o" + CmdUtils.wrapPath(tempDirectory),
                "-y");
        CmdUtils.cmd(procData);
        // Success is judged by stderr alone: any text there counts as failure, and unzip then
        // falls back to the built-in reader for ZIP files.
        if (!procData.getStdErr().trim().isEmpty()) {
            LOG.error("Failed to decompress:{}", procData);
            return false;
        } else {
            LOG.debug("CMD result:{}", procData);
            return true;
        }
    }

}
