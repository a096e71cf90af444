package com.ellerel.sendtopacs.api.utils;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomInputHandlerReadUINoPrivate;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.PathUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers shared by the scan, decompress and job paths.
 */
public final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    private Utils() {
    }

    /**
     * The path of the file a job processes.
     */
    public static String getFile(FileDataExtDicom fileData) {
        return fileData.getPath();
    }

    /**
     * A new file path in dir (created; a relative dir is taken under root), named after the file
     * with the tag and an id of its path, e.g. "scan_dec_1234567.dcm".
     */
    public static Path getTempPath(Path root, Path dir, Path file, String tag) {
        Path targetDir = root.resolve(dir);
        PathUtils.createDirectory(targetDir);
        String name = file.getFileName().toString();
        String ext = PathUtils.getPathExt(file);
        String stem = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        return targetDir.resolve(stem + "_" + tag + "_" + getCRC(file.toAbsolutePath().toString())
                + (ext.isEmpty() ? "" : "." + ext));
    }

    /**
     * The non-private UI attributes before the pixel data; null when the file cannot be read.
     */
    public static BaseAttributes getUIAttributes(Path filePath) {
        BaseAttributes attributes = new BaseAttributes();
        try {
            attributes.readDataTillPixel(filePath.toFile(), new DicomInputHandlerReadUINoPrivate());
            return attributes;
        } catch (Exception e) {
            LOG.error("Failed to read UIDs:{}", filePath, e);
            return null;
        }
    }

    /**
     * DICOM, and not of a skipped SOP class (DICOMDIR).
     */
    public static boolean isDicom(Path filePath) {
        return BaseAttributes.isDicom(filePath.toFile(), ConfigConstants.SKIP_SOP_CLASS);
    }

    /**
     * The attributes before the pixel data, private tags skipped; null when the file cannot be read.
     */
    public static BaseAttributes getKnownAttributesTillPixel(Path filePath) {
        BaseAttributes attributes = new BaseAttributes();
        try {
            attributes.readDataTillPixelSkipPrivate(filePath.toFile());
            return attributes;
        } catch (Exception e) {
            LOG.error("Failed to read attributes:{}", filePath, e);
            return null;
        }
    }

    /**
     * CRC32 of the text as decimal text: the same text always gives the same id.
     */
    public static String getCRC(String value) {
        CRC32 crc = new CRC32();
        crc.update(value.getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }
}
