package com.ellerel.sendtopacs.api.files.types;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A polled directory and the files already seen in it.
 */
public class AlternativeWatcherDirectories {
    private Path filePath;
    private final Set<Path> existingFiles = Collections.synchronizedSet(new HashSet<>());

    public Path getFilePath() {
        return filePath;
    }

    public void setFilePath(Path filePath) {
        this.filePath = filePath;
    }

    public void addExistingFile(Path file) {
        existingFiles.add(file);
    }

    /**
     * The live set: the poller removes deleted files from it in place.
     */
    public Set<Path> getExistingFiles() {
        return existingFiles;
    }

    @Override
    public String toString() {
        return "AlternativeWatcherDirectories(" +
                "filePath=" + getFilePath() +
                ", existingFiles=" + existingFiles.size() +
                ')';
    }
}
