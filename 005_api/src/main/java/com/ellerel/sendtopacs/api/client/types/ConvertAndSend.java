/*
 * Extends a DICOM conversion request with a local AE title, a target device and the files to
 * convert and send.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ConvertAndSend extends DicomConvertData {
    private String localAet;
    private BaseDeviceData deviceData;
    private List<String> fileList;

    public String getLocalAet() {
        return Common.getString(localAet);
    }

    /**
     * Lazily creates the list when it is null, so callers can add to the returned list directly.
     */
    public List<String> getFileList() {
        if (fileList == null) {
            fileList = new ArrayList<>();
        }
        return fileList;
    }
}
