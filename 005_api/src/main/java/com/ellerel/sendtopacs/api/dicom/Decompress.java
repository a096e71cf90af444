/*
 * Decompresses a batch of DICOM files in parallel by running gdcmconv on each file into a temp
 * copy, recording progress in the status inherited from StatusService. The list-taking convert
 * resets the status, rejects an empty batch and picks one random temp subdirectory for the whole
 * run. It hands each entry, wrapped in a new FileDataExtDicom, to the per-file convert, which
 * checks the close flag, filters with skipFile and calls the path-level convert. All workers share
 * one AtomicInteger, and every return path of the per-file convert increments it exactly once.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decompress extends StatusService<FileDataExtDicom> {
    private static final Logger LOG = LoggerFactory.getLogger(Decompress.class);

    // DICOM tags (0008,0016) SOP Class UID and (0002,0010) Transfer Syntax UID
    private static final int TAG_SOP_CLASS_UID = 0x00080016;
    private static final int TAG_TRANSFER_SYNTAX_UID = 0x00020010;

    public Decompress() {
        getStatus().setJobType("DECOMPRESS");
    }

    /**
     * Decompress files
     * 
     * @param files Files to decompress
     */
    public void convert(List<FileDataExtDicom> files) {
        // The status is reset first and the empty check comes after it, so even a rejected call
        // leaves started, error and completed set before the exception propagates.
        initStatus();
        LOG.debug("Decompress data:{}", files);

        getStatus().setStarted(DateTimeUtils.currentDateTime());
        if (Common.isEmpty(files)) {
            String msg = "No files to decompress";

            LOG.error("{}:{}", msg, files);
            getStatus().setError(msg);
            getStatus().setCompleted(DateTimeUtils.currentDateTime());

            throw new IllegalArgumentException(msg);
        }

        getStatus().setTotal(files.size());

        // One random subdirectory per batch; both it and the root go to Utils.getTempPath for
        // every output file.
        Path tempRootDir = getRootTempDir();
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();

        // Workers run on several threads and update the shared status concurrently; the counter is
        // atomic so processed counts never collide.
        files.parallelStream()
                .forEach(fileData -> convert(new FileDataExtDicom(fileData), tempRootDir, tempDir, processedFiles));

        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    /**
     * Returns true to skip, checking in order: missing file, rejected file name, non-DICOM type.
     * Video skips set no message. Relies on getSopClassUid and getTransferSyntax returning
     * non-null strings. Example: a DICOM entry whose transfer syntax is in VIDEO_TS_LIST and whose
     * SOP class is in neither list is skipped, while one with an empty transfer syntax passes on
     * to the path-level check.
     */
    private boolean skipFile(FileDataExtDicom fileData, Path filePath) {
        if (!PathUtils.pathExist(filePath)) {
            fileData.setMessage("Skip decompress - file do not exist");
            return true;
        }

        if (Config.skipFileName(filePath)) {
            fileData.setMessage("Skip decompress - bad file name");
            return true;
        }

        if ("DICOM".equals(fileData.getFileType())) {
            // Files of these SOP classes are always processed
            String sopClass = fileData.getSopClassUid();
            if (!sopClass.isEmpty() && (ConfigConstants.SKIP_SOP_CLASS.contains(sopClass) ||
                    ConfigConstants.SOP_CLASS_PDF.equals(sopClass))) {
                return false;
            }

            // Skip video files
            return !fileData.getTransferSyntax().isEmpty() &&
                    ConfigConstants.VIDEO_TS_LIST.contains(fileData.getTransferSyntax());
        }

        fileData.setMessage("Skip decompress - not DICOM type");
        return true;
    }

    public void convert(FileDataExtDicom fileData, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        Path dicomPath = Paths.get(Utils.getFile(fileData));

        // Once the service is closed, no further file work starts, but the file still counts as
        // processed so the total can be reached.
        if (isCloseService()) {
            getStatus().setError("Force to close");
            getStatus().setProcessed(processedFiles.incrementAndGet());

            return;
        }

        if (skipFile(fileData, dicomPath)) {
            LOG.debug("Skip decompress file:{}", fileData);

            getStatus().setProcessed(processedFiles.incrementAndGet());

            return;
        }

        // Output path is derived from the source under the batch temp directory with the "dec"
        // tag.
        Path newPath = Utils.getTempPath(tempRootDir, tempDir, dicomPath, "dec");
        ConvertStatus statusResult = convert(dicomPath, newPath);
        // Success repoints fileData at the decompressed copy; failure records it as failed; a skip
        // is only logged and lands in neither list, yet all three count as processed.
        if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
            fileData.setName(newPath.getFileName().toString());
            fileData.setPath(newPath.toString());

            // Update SOP class and transfer syntax after decompression; a copy whose attributes
            // cannot be read keeps the old ones, as the batch must go on
            BaseAttributes attributes = Utils.getUIAttributes(newPath);
            if (attributes != null) {
                fileData.setSopClassUid(attributes.getString(TAG_SOP_CLASS_UID, ""));
                fileData.setTransferSyntax(attributes.getString(TAG_TRANSFER_SYNTAX_UID, ""));
                attributes.clear();
            }

            getStatus().setCompletedFile(fileData);
        } else if (statusResult == ConvertStatus.CONVERT_FAILED) {
            getStatus().setFailedFile(fileData);
        } else {
            LOG.debug("Skip decompress file:{}", fileData);
        }
        getStatus().setProcessed(processedFiles.incrementAndGet());
    }

    /**
     * Decides from attributes read from the file itself, not from the cached fileData values.
     * Unreadable attributes leave both strings empty, which yields CONVERT_SKIP, as do a PDF SOP
     * class (compared case-insensitively) or a video transfer syntax.
     */
    public ConvertStatus convert(Path dicomPath, Path dicomConvertedPath) {
        String transferSyntax = "";
        String sopClass = "";
        BaseAttributes attributes = Utils.getUIAttributes(dicomPath);
        if (attributes != null) {
            transferSyntax = attributes.getString(TAG_TRANSFER_SYNTAX_UID, "");
            sopClass = attributes.getString(TAG_SOP_CLASS_UID, "");
            attributes.clear();
        }
        if (transferSyntax.isEmpty() || sopClass.isEmpty() ||
                sopClass.equalsIgnoreCase(ConfigConstants.SOP_CLASS_PDF) ||
                ConfigConstants.VIDEO_TS_LIST.contains(transferSyntax)) {
            LOG.debug("No decompression required for:{}", dicomPath);
            return ConvertStatus.CONVERT_SKIP;
        }

        // Removes any earlier output so the existence check below reflects only this run.
        PathUtils.deletePath(dicomConvertedPath);

        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(10L);

        // -w makes gdcmconv write raw, uncompressed pixel data. Off Windows gdcmconv comes from PATH.
        Path gdcmconv = CmdUtils.OS_WINDOWS
                ? Config.getAppDirectory().resolve("gdcm").resolve("gdcmconv.exe") : Paths.get("gdcmconv");
        procData.addCmd(
                CmdUtils.wrapPath(gdcmconv), "-w",
                CmdUtils.wrapPath(dicomPath),
                CmdUtils.wrapPath(dicomConvertedPath));

        // The exit status is not examined; the result depends only on whether gdcmconv produced
        // the output file.
        CmdUtils.cmd(procData);

        LOG.debug("CMD result:{}", procData);

        if (PathUtils.pathExist(dicomConvertedPath)) {
            return ConvertStatus.CONVERT_SUCCESS;
        }

        return ConvertStatus.CONVERT_FAILED;
    }

}
