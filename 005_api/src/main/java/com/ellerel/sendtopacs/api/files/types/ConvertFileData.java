/*
 * Groups a list of extended file records with one transfer syntax for a conversion request.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class ConvertFileData {
    private List<FileDataExt> files;
    private String transferSyntax;

    /**
     * Creates the list on first access, so callers can add to the result directly, even after
     * setFiles(null).
     */
    public List<FileDataExt> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public void setFiles(List<FileDataExt> files) {
        this.files = files;
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    @Override
    public String toString() {
        return "ConvertFileData(" +
                "files=" + getFiles() +
                ", transferSyntax=" + getTransferSyntax() +
                ')';
    }
}
