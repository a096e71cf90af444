package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * One additional DICOM attribute from the client: tag as "gggg,eeee" (hex) and its value.
 */
public class DicomAttribute {

    private String tag;

    private String value;

    public String getTag() {
        return Common.getString(tag);
    }

    public String getValue() {
        return Common.getString(value);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DicomAttribute(" +
               "tag=" + getTag() +
               ", value=" + getValue() +
               ")";
    }
}
