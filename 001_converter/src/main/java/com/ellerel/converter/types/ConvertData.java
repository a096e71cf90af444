/*
 * Pairs a file path with media info loaded on first use and with per-file process state. Changing
 * the path clears both, so the info is fetched again for the new file.
 */
package com.ellerel.converter.types;

import com.ellerel.converter.VideoInfo;
import com.ellerel.utils.ProcessData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.nio.file.Path;

@Getter
@Setter
@ToString
public class ConvertData {
    private Path path;
    private FileInfoData fileInfo;

    private ProcessData procData = new ProcessData();

    public ConvertData() {
    }

    public ConvertData(Path path) {
        this.path = path;
    }

    /**
     * Written out instead of generated by Lombok so that a new path also clears the cached info
     * and the process state.
     */
    public void setPath(Path path) {
        this.path = path;
        this.reset();
    }

    public FileInfoData getFileInfo() {
        // Fetched once per path; if the lookup returns null, the next call tries again.
        if (fileInfo == null) {
            fileInfo = VideoInfo.getInfo(this.path);
        }

        return fileInfo;
    }

    public void reset() {
        this.getProcData().reset();
        this.fileInfo = null;
    }

}
