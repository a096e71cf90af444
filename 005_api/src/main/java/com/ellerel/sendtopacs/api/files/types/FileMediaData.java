/*
 * Extends the file record with a raw info string; toString shows only that field.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileMediaData extends FileData {
    private String rawInfo;

    public String getRawInfo() {
        return Common.getString(rawInfo);
    }

    public void setRawInfo(String rawInfo) {
        this.rawInfo = rawInfo;
    }

    @Override
    public String toString() {
        return "FileMediaData(" +
                "rawInfo=" + getRawInfo() +
                ')';
    }
}
