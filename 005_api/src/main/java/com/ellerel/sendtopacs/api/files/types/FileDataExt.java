/*
 * Extends the file record with a per-file transfer syntax, kept as a plain string.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FileDataExt extends FileData {
    private String transferSyntax;

    /**
     * Copies every inherited field through the super chain and then the transfer syntax; a null
     * source copies nothing.
     */
    public FileDataExt(FileDataExt item) {
        super(item);
        if (item != null) {
            transferSyntax = item.getTransferSyntax();
        }
    }

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    @Override
    public String toString() {
        return "FileDataExt(" +
                "transferSyntax=" + getTransferSyntax() +
                ')';
    }
}
