/*
 * Describes one DICOM instance: its SOP class, transfer syntax and instance UIDs, instance number,
 * content date and time, image size, a data type, and an input and an output file. Most string
 * getters pass through Common.getString, but the content date is returned as stored. The pixel
 * size and instance number are plain ints that start at 0.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

import java.io.File;

/**
 * Instance data class containing DICOM instance (image) information and file paths
 */
public class InstanceData {
    
    private String sopClassUID;
    
    private String transferSyntaxUID;
    
    private String instanceUID;
    
    /**
     * Starts at 0, as do columns and rows, until a setter gives a value.
     */
    private int instanceNumber;
    
    private String contentDate;
    
    private String contentTime;
    
    /**
     * Image width in columns and height in rows, stored as given with no check for negative
     * values.
     */
    private int columns;
    
    private int rows;
    
    /**
     * Input and output locations are kept as File objects, not strings, and are returned exactly
     * as set, so each stays null until assigned.
     */
    private File filePathIn;
    
    private File filePathOut;
    
    /**
     * Free-form data type text, passed through Common.getString on read like the other strings.
     */
    private String dataType;

    public String getSopClassUID() {
        return Common.getString(sopClassUID);
    }

    public String getTransferSyntaxUID() {
        return Common.getString(transferSyntaxUID);
    }

    public String getInstanceUID() {
        return Common.getString(instanceUID);
    }

    public String getContentTime() {
        return Common.getString(contentTime);
    }

    public String getDataType() {
        return Common.getString(dataType);
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Unlike the other string getters, returns the field unchanged without Common.getString, so it
     * gives null when the date was never set.
     */
    public String getContentDate() {
        return contentDate;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public File getFilePathIn() {
        return filePathIn;
    }

    public File getFilePathOut() {
        return filePathOut;
    }

    public void setSopClassUID(String sopClassUID) {
        this.sopClassUID = sopClassUID;
    }

    public void setTransferSyntaxUID(String transferSyntaxUID) {
        this.transferSyntaxUID = transferSyntaxUID;
    }

    public void setInstanceUID(String instanceUID) {
        this.instanceUID = instanceUID;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public void setContentDate(String contentDate) {
        this.contentDate = contentDate;
    }

    public void setContentTime(String contentTime) {
        this.contentTime = contentTime;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setFilePathIn(File filePathIn) {
        this.filePathIn = filePathIn;
    }

    public void setFilePathOut(File filePathOut) {
        this.filePathOut = filePathOut;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Prints both File fields through concatenation, so an unset path appears as "null".
     */
    @Override
    public String toString() {
        return "InstanceData(" +
               "sopClassUID=" + getSopClassUID() + 
               ", transferSyntaxUID=" + getTransferSyntaxUID() + 
               ", instanceUID=" + getInstanceUID() + 
               ", instanceNumber=" + getInstanceNumber() + 
               ", contentDate=" + getContentDate() + 
               ", contentTime=" + getContentTime() + 
               ", columns=" + getColumns() + 
               ", rows=" + getRows() + 
               ", filePathIn=" + getFilePathIn() + 
               ", filePathOut=" + getFilePathOut() + 
               ", dataType=" + getDataType() + 
               ")";
    }
}
