/*
 * Holds a file path and a message, the shared base of the file record types. Getters return the
 * fields through Common.getString rather than as raw values.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class BaseFileData {
    private String path;
    private String message;

    /**
     * Copy constructor: a null source leaves both fields unset instead of failing.
     */
    public BaseFileData(BaseFileData item) {
        if (item != null) {
            path = item.getPath();
            message = item.getMessage();
        }
    }

    public String getPath() {
        return Common.getString(path);
    }

    public String getMessage() {
        return Common.getString(message);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BaseFileData(" +
                "path=" + getPath() +
                ", message=" + getMessage() +
                ')';
    }
}
