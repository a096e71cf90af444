/*
 * Extends the file record with one attributes string; toString shows only that field.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileDataAttributes extends FileData {
    private String attributes;

    public String getAttributes() {
        return Common.getString(attributes);
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "FileDataAttributes(" +
                "attributes=" + getAttributes() +
                ')';
    }
}
