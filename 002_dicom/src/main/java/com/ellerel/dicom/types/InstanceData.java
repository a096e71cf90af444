package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;

/**
 * Mutable holder for twelve instance-level values: the SOP class and instance UIDs, the instance,
 * overlay, curve and LUT numbers, and the image layout values (samples per pixel, rows, columns,
 * bits allocated, bits stored, pixel presentation). Every value is kept as a String, and the
 * setters store it as given without conversion or checks. Getters route through
 * ModuleUtils.getString, and toString uses those getters, not the raw fields.
 */
public class InstanceData {

    /**
     * The UIDs get no VR check here, unlike the AE and UI checks in the config classes.
     */
    private String sopClassUID;
    private String sopInstanceUID;
    /**
     * From here down, values that look numeric are still strings; nothing parses them, so code
     * that needs numbers, for example rows times columns, must convert them and handle bad text
     * itself.
     */
    private String instanceNumber;
    private String overlayNumber;
    private String curveNumber;
    private String lUTNumber;
    private String samplesPerPixel;
    /**
     * Rows and columns are independent strings; nothing ties them to each other or to
     * samplesPerPixel.
     */
    private String rows;
    private String columns;
    /**
     * The two bit counts are stored separately, and no relation between them is checked.
     */
    private String bitsAllocated;
    private String bitsStored;
    /**
     * Stored as free text with no restriction on its values.
     */
    private String pixelPresentation;

    public String getSopClassUID() {
        return ModuleUtils.getString(sopClassUID);
    }

    public void setSopClassUID(String sopClassUID) {
        this.sopClassUID = sopClassUID;
    }

    public String getSopInstanceUID() {
        return ModuleUtils.getString(sopInstanceUID);
    }

    public void setSopInstanceUID(String sopInstanceUID) {
        this.sopInstanceUID = sopInstanceUID;
    }

    public String getInstanceNumber() {
        return ModuleUtils.getString(instanceNumber);
    }

    public String getOverlayNumber() {
        return ModuleUtils.getString(overlayNumber);
    }

    public String getCurveNumber() {
        return ModuleUtils.getString(curveNumber);
    }

    public String getLUTNumber() {
        return ModuleUtils.getString(lUTNumber);
    }

    public String getSamplesPerPixel() {
        return ModuleUtils.getString(samplesPerPixel);
    }

    public String getRows() {
        return ModuleUtils.getString(rows);
    }

    public String getColumns() {
        return ModuleUtils.getString(columns);
    }

    public String getBitsAllocated() {
        return ModuleUtils.getString(bitsAllocated);
    }

    public String getBitsStored() {
        return ModuleUtils.getString(bitsStored);
    }

    public String getPixelPresentation() {
        return ModuleUtils.getString(pixelPresentation);
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public void setOverlayNumber(String overlayNumber) {
        this.overlayNumber = overlayNumber;
    }

    public void setCurveNumber(String curveNumber) {
        this.curveNumber = curveNumber;
    }

    /**
     * Backs getLUTNumber; the field name keeps its lower-case first letter while the accessors use
     * LUT.
     */
    public void setLUTNumber(String lUTNumber) {
        this.lUTNumber = lUTNumber;
    }

    public void setSamplesPerPixel(String samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public void setBitsAllocated(String bitsAllocated) {
        this.bitsAllocated = bitsAllocated;
    }

    public void setBitsStored(String bitsStored) {
        this.bitsStored = bitsStored;
    }

    public void setPixelPresentation(String pixelPresentation) {
        this.pixelPresentation = pixelPresentation;
    }

    @Override
    public String toString() {
        // Lists all twelve values in declaration order, each through its getter.
        return "InstanceData(sopClassUID=" + this.getSopClassUID() + ", sopInstanceUID=" + this.getSopInstanceUID() + ", instanceNumber=" + this.getInstanceNumber() + ", overlayNumber=" + this.getOverlayNumber() + ", curveNumber=" + this.getCurveNumber() + ", lUTNumber=" + this.getLUTNumber() + ", samplesPerPixel=" + this.getSamplesPerPixel() + ", rows=" + this.getRows() + ", columns=" + this.getColumns() + ", bitsAllocated=" + this.getBitsAllocated() + ", bitsStored=" + this.getBitsStored() + ", pixelPresentation=" + this.getPixelPresentation() + ")";
    }

}
