package com.ellerel.utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers: they log a failure and report it by their result instead of throwing
 */
public final class PathUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PathUtils.class);

    // waitFileFree checks every 500 ms, for at most 30 s
    private static final long FREE_CHECK_MS = 500;
    private static final int FREE_CHECKS = 60;

    private PathUtils() {
    }

    public static boolean pathExist(Path path) {
        return path != null && Files.exists(path);
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean deletePath(Path path) {
        if (!pathExist(path)) {
            return true;
        }
        if (Files.isDirectory(path)) {
            return deleteDirectory(path, true);
        }
        try {
            Files.deleteIfExists(path);
            return true;
        } catch (IOException e) {
            LOG.error("Failed to delete:{}", path, e);
            return false;
        }
    }

    /**
     * Waits until the file stops growing and can be locked for writing (nobody is still writing it).
     * @return false when the file is gone, still busy after 30 s, or the wait was interrupted
     */
    public static boolean waitFileFree(Path path) {
        long lastSize = -1;
        for (int i = 0; i < FREE_CHECKS; i++) {
            if (!pathExist(path)) {
                return false;
            }
            if (Files.isDirectory(path)) {
                return true;
            }
            long size = path.toFile().length();
            if (size == lastSize && canLock(path)) {
                return true;
            }
            lastSize = size;
            if (!ThreadUtils.sleep(FREE_CHECK_MS)) {
                return false;
            }
        }
        LOG.warn("File still busy:{}", path);
        return false;
    }

    private static boolean canLock(Path path) {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            return lock != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extension without the dot ("" when none): "a/clip.MP4" gives "MP4".
     */
    public static String getPathExt(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean createDirectory(Path path) {
        try {
            Files.createDirectories(path);
            return true;
        } catch (Exception e) {
            LOG.error("Failed to create directory:{}", path, e);
            return false;
        }
    }

    /**
     * A missing directory counts as empty.
     */
    public static boolean isDirEmpty(Path path) {
        if (!pathExist(path)) {
            return true;
        }
        try (Stream<Path> entries = Files.list(path)) {
            return entries.findAny().isEmpty();
        } catch (IOException e) {
            LOG.error("Failed to read directory:{}", path, e);
            return false;
        }
    }

    /**
     * Removes the empty directories under path, and path itself when it ends up empty.
     */
    public static void deleteEmptyDirectory(Path path) {
        if (!pathExist(path) || !Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder())
                    .filter(Files::isDirectory)
                    .filter(PathUtils::isDirEmpty)
                    .forEach(dir -> dir.toFile().delete());
        } catch (Exception e) {
            LOG.error("Failed to delete empty directories:{}", path, e);
        }
    }

    /**
     * Deletes everything under path; with removeRoot also path itself.
     */
    public static boolean deleteDirectory(Path path, boolean removeRoot) {
        if (!pathExist(path)) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder())
                    .filter(item -> removeRoot || !item.equals(path))
                    .forEach(item -> item.toFile().delete());
        } catch (Exception e) {
            LOG.error("Failed to delete directory:{}", path, e);
        }
        return removeRoot ? !pathExist(path) : isDirEmpty(path);
    }

    /**
     * Sets the times that are not null.
     */
    public static boolean setFileDateTime(Path path, FileTime modified, FileTime accessed, FileTime created) {
        try {
            Files.getFileAttributeView(path, BasicFileAttributeView.class).setTimes(modified, accessed, created);
            return true;
        } catch (Exception e) {
            LOG.error("Failed to set file time:{}", path, e);
            return false;
        }
    }

    /**
     * Hands every file under the directory (all levels) to the consumer.
     */
    public static void checkFilesInDirectory(Path directory, Consumer<Path> consumer) {
        if (!pathExist(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(Files::isRegularFile).forEach(consumer);
        } catch (Exception e) {
            LOG.error("Failed to check directory:{}", directory, e);
        }
    }

    /**
     * Copies a file, or the content of a directory (all levels), replacing what is there. A file
     * copied to an existing directory goes into it under its own name.
     */
    public static boolean copyFiles(Path from, Path to) {
        if (!pathExist(from) || to == null) {
            LOG.error("Nothing to copy:{} -> {}", from, to);
            return false;
        }
        try {
            if (!Files.isDirectory(from)) {
                Path target = Files.isDirectory(to) ? to.resolve(from.getFileName()) : to;
                Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path item : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(item).toString());
                    if (Files.isDirectory(item)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(item, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOG.error("Failed to copy:{} -> {}", from, to, e);
            return false;
        }
    }

    public static boolean renamePath(Path from, Path to) {
        try {
            Files.move(from, to);
            return true;
        } catch (Exception e) {
            LOG.error("Failed to rename:{} -> {}", from, to, e);
            return false;
        }
    }

    /**
     * @return the UTF-8 text of the file, "" when it cannot be read
     */
    public static String getPathContent(Path path) {
        if (!pathExist(path)) {
            return "";
        }
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("Failed to read:{}", path, e);
            return "";
        }
    }

    public static boolean setPathContent(Path path, String content) {
        try {
            Files.writeString(path, Common.getString(content), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            LOG.error("Failed to write:{}", path, e);
            return false;
        }
    }
}
