/*
 * Per-file record that pairs a fixed File with values filled in later by setters: SOP class UID,
 * instance UID, transfer syntax UID and a long end position. The file is the only final field; the
 * UIDs start null and the position starts at 0 until set.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;

import java.io.File;

public class FileInfo {

    /**
     * Set once in the constructor and never changed; it is not checked for null.
     */
    private final File fileName;
    private String sopClassUid;
    private String instaceUid;
    private String transferSyntaxUid;
    /**
     * Stays 0 until setFmiEndPos is called, so an unset position cannot be told apart from a real
     * 0.
     */
    private long fmiEndPos;

    public FileInfo(File fileName) {
        this.fileName = fileName;
    }

    public String getSOPClassUid() {
        return ModuleUtils.getString(sopClassUid);
    }

    public void setSOPClassUid(String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    public String getInstaceUid() {
        return ModuleUtils.getString(instaceUid);
    }

    public String getTransferSyntaxUid() {
        return ModuleUtils.getString(transferSyntaxUid);
    }

    public void setInstaceUid(String instaceUid) {
        this.instaceUid = instaceUid;
    }

    public void setTransferSyntaxUid(String transferSyntaxUid) {
        this.transferSyntaxUid = transferSyntaxUid;
    }

    public void setFmiEndPos(long fmiEndPos) {
        this.fmiEndPos = fmiEndPos;
    }

    public File getFileName() {
        return fileName;
    }

    public long getFmiEndPos() {
        return fmiEndPos;
    }

    @Override
    public String toString() {
        // Uses the getters, so UID fields show as ModuleUtils.getString renders them rather than
        // as raw nulls.
        return "FileInfo(fileName=" + this.getFileName() + ", sopClassUid=" + this.getSOPClassUid() + ", instaceUid=" + this.getInstaceUid() + ", transferSyntaxUid=" + this.getTransferSyntaxUid() + ", fmiEndPos=" + this.getFmiEndPos() + ")";
    }

}
