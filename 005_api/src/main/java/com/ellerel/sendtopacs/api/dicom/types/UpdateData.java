/*
 * Pairs a list of files with a list of tag updates, where each UpdateDicomData names the file ids
 * it applies to. Both lists are created on first read.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.files.types.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * Update data class containing files and DICOM update information
 */
public class UpdateData {
    
    private List<FileData> files;
    
    private List<UpdateDicomData> studiesTags;

    /**
     * Creates an empty ArrayList on the first read and stores it, so additions to the returned
     * list stay on this object.
     */
    public List<FileData> getFiles() {
        return files == null ? files = new ArrayList<>() : files;
    }

    /**
     * DICOM tags which need to be updated
     */
    public List<UpdateDicomData> getStudiesTags() {
        // Same lazy creation as getFiles: an empty list is built and stored on the first read.
        return studiesTags == null ? studiesTags = new ArrayList<>() : studiesTags;
    }

    public void setFiles(List<FileData> files) {
        this.files = files;
    }

    public void setStudiesTags(List<UpdateDicomData> studiesTags) {
        this.studiesTags = studiesTags;
    }

    /**
     * Prints through the getters, so printing also creates and stores any list that is still null.
     */
    @Override
    public String toString() {
        return "UpdateData(" +
               "files=" + getFiles() + 
               ", studiesTags=" + getStudiesTags() + 
               ")";
    }
}
