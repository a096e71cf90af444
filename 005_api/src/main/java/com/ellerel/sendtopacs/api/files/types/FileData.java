/*
 * Adds an id, a name, a date-time string and a file type to the base path and message. All four
 * are plain strings passed through Common.getString by their getters.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FileData extends BaseFileData {
    private String id;
    private String name;
    private String dateTime;
    private String fileType;

    /**
     * Copies both the base fields and the four fields here. A null source leaves everything unset,
     * since the base copy constructor also checks for null.
     */
    public FileData(FileData item) {
        super(item);
        if (item != null) {
            id = item.getId();
            name = item.getName();
            fileType = item.getFileType();
            dateTime = item.getDateTime();
        }
    }

    public String getId() {
        return Common.getString(id);
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getFileType() {
        return Common.getString(fileType);
    }

    public String getDateTime() {
        return Common.getString(dateTime);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Prints only the four fields declared here; path and message are not included.
     */
    @Override
    public String toString() {
        return "FileData(" +
                "id=" + getId() +
                ", name=" + getName() +
                ", dateTime=" + getDateTime() +
                ", fileType=" + getFileType() +
                ')';
    }
}
