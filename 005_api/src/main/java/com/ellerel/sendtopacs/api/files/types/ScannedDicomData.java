/*
 * Collects scanned DICOM data along with the ids of the files it came from. It keeps lists of
 * distinct modalities and charsets, and joins each list with commas into the single value stored
 * in the base class. Jackson ignores both lists, so JSON carries only fileIds and the joined base
 * values.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ellerel.sendtopacs.api.dicom.types.BaseDicomData;

import java.util.ArrayList;
import java.util.List;

public class ScannedDicomData extends BaseDicomData {
    private List<String> fileIds = new ArrayList<>();

    @JsonIgnore
    private List<String> modalities = new ArrayList<>();
    @JsonIgnore
    private List<String> charsets = new ArrayList<>();

    /**
     * Appends the modality only if it is new, then stores the whole list joined with commas. For
     * example, "CT", "MR", "CT" in turn leave the base modality as "CT,MR".
     */
    @Override
    public void setModality(String modality) {
        if (!getModalities().contains(modality)) {
            modalities.add(modality);
        }

        super.setModality(String.join(",", modalities));
    }

    /**
     * Works like setModality: "UTF-8" followed by "UTF-8" leaves the base charset as "UTF-8".
     */
    @Override
    public void setCharset(String charset) {
        if (!getCharsets().contains(charset)) {
            charsets.add(charset);
        }

        super.setCharset(String.join(",", charsets));
    }

    public List<String> getFileIds() {
        return fileIds;
    }

    /**
     * Returns the live list; changing it does not update the joined base value until the next
     * setModality call.
     */
    public List<String> getModalities() {
        return modalities;
    }

    public List<String> getCharsets() {
        return charsets;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    /**
     * Replaces the list without rebuilding the joined base modality; the next setModality call
     * rebuilds it from this list.
     */
    @JsonIgnore
    public void setModalities(List<String> modalities) {
        this.modalities = modalities;
    }

    @JsonIgnore
    public void setCharsets(List<String> charsets) {
        this.charsets = charsets;
    }

    @Override
    public String toString() {
        return "ScannedDicomData(" +
                "fileIds=" + getFileIds() +
                ", modalities=" + getModalities() +
                ", charsets=" + getCharsets() +
                ')';
    }
}
