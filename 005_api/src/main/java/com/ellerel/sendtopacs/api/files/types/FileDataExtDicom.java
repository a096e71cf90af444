/*
 * Extends the file record with a DICOM SOP class UID.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FileDataExtDicom extends FileDataExt {
    private String sopClassUid;

    /**
     * Copies the inherited fields, transfer syntax included, then the SOP class UID; a null source
     * copies nothing.
     */
    public FileDataExtDicom(FileDataExtDicom item) {
        super(item);
        if (item != null) {
            sopClassUid = item.getSopClassUid();
        }
    }

    public String getSopClassUid() {
        return Common.getString(sopClassUid);
    }

    public void setSopClassUid(String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    @Override
    public String toString() {
        return "FileDataExtDicom(" +
                "sopClassUid=" + getSopClassUid() +
                ')';
    }
}
