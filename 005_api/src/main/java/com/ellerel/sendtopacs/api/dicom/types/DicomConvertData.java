/*
 * Gathers what a conversion to DICOM needs on top of the inherited modality, series and patient
 * and study attributes: device and station details, an optional worklist, the input files, device
 * settings and extra attributes grouped by key. The string getters pass through Common.getString,
 * the file list and attribute map are created on first read, and the worklist and device data are
 * returned as stored.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DICOM converter data class containing conversion parameters and DICOM metadata
 */
public class DicomConvertData extends BaseDicomData {
    
    /**
     * A device id declared in this class alone; BaseServiceDeviceData has its own field of the
     * same name, and the two classes are not related by inheritance.
     */
    private String deviceId;
    
    private String stationName;
    
    private String institutionName;
    
    private WorklistData worklist;
    
    /**
     * Input files for the conversion; null until set or first read through getFiles.
     */
    private List<FileDataExtDicom> files;
    
    private BaseDeviceData deviceData;
    
    /**
     * Extra DICOM attributes grouped under a string key, each key holding a list of
     * DicomAttribute.
     */
    private Map<String, List<DicomAttribute>> additionalAttributes;

    public String getDeviceId() {
        return Common.getString(deviceId);
    }

    public String getStationName() {
        return Common.getString(stationName);
    }

    public String getInstitutionName() {
        return Common.getString(institutionName);
    }
    
    /**
     * Creates an empty ArrayList on the first read and stores it, so callers can add to the
     * returned list and the additions stay on this object.
     */
    public List<FileDataExtDicom> getFiles() {
        return files == null ? files = new ArrayList<>() : files;
    }
    
    /**
     * Created with initial capacity 0 and stored on the first read, so an object that never
     * receives extra attributes keeps only an empty map.
     */
    public Map<String, List<DicomAttribute>> getAdditionalAttributes() {
        return additionalAttributes == null ? additionalAttributes = new HashMap<>(0) : additionalAttributes;
    }

    public WorklistData getWorklist() {
        return worklist;
    }

    public BaseDeviceData getDeviceData() {
        return deviceData;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public void setWorklist(WorklistData worklist) {
        this.worklist = worklist;
    }

    public void setFiles(List<FileDataExtDicom> files) {
        this.files = files;
    }

    public void setDeviceData(BaseDeviceData deviceData) {
        this.deviceData = deviceData;
    }

    public void setAdditionalAttributes(Map<String, List<DicomAttribute>> additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    /**
     * Prints only the fields of this class; inherited modality, series and patient and study
     * values are left out. Because it calls getFiles and getAdditionalAttributes, printing also
     * creates and stores the empty list and map.
     */
    @Override
    public String toString() {
        return "DicomConvertData(" +
               "deviceId=" + getDeviceId() + 
               ", stationName=" + getStationName() + 
               ", institutionName=" + getInstitutionName() + 
               ", worklist=" + getWorklist() + 
               ", files=" + getFiles() + 
               ", deviceData=" + getDeviceData() + 
               ", additionalAttributes=" + getAdditionalAttributes() + 
               ")";
    }
}
