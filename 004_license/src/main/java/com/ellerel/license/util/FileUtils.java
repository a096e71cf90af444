package com.ellerel.license.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File access that retries while another process holds the file, until a timeout.
 */
public final class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    private static final long RETRY_MILLIS = 100;

    private FileUtils() {
    }

    public static boolean isEmpty(Path path) {
        return path == null || path.toString().isBlank();
    }

    public static boolean pathExist(Path path) {
        return path != null && Files.exists(path);
    }

    /**
     * Returns the UTF-8 text, or null when the file is missing, larger than maxBytes, or still
     * unreadable after timeoutMs.
     */
    public static String forceReadFileData(Path path, long maxBytes, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                long size = Files.size(path);
                if (size > maxBytes) {
                    LOG.error("File {} too large: {} bytes", path, size);
                    return null;
                }
                return Files.readString(path, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                LOG.debug("File not found {}", path);
                return null;
            } catch (IOException e) {
                if (System.currentTimeMillis() >= end || !CommonUtils.sleep(RETRY_MILLIS)) {
                    LOG.error("Failed to read {}", path, e);
                    return null;
                }
            }
        }
    }

    /**
     * Writes the text as UTF-8, creating missing folders. Returns null on success, else the last
     * error after timeoutMs.
     */
    public static Exception forceWriteFileData(Path path, String data, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                Path parent = path.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.writeString(path, data, StandardCharsets.UTF_8);
                return null;
            } catch (IOException e) {
                if (System.currentTimeMillis() >= end || !CommonUtils.sleep(RETRY_MILLIS)) {
                    LOG.error("Failed to write {}", path, e);
                    return e;
                }
            }
        }
    }
}
