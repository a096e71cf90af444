package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;

/**
 * Holds a referenced SOP class UID and a referenced SOP instance UID, with isEmpty to test the
 * pair together.
 */
public class ReferencedSQData {

    private String referencedSOPClassUID;
    private String referencedSOPInstanceUID;

    public String getReferencedSOPClassUID() {
        return ModuleUtils.getString(referencedSOPClassUID);
    }

    public String getReferencedSOPInstanceUID() {
        return ModuleUtils.getString(referencedSOPInstanceUID);
    }

    public boolean isEmpty() {
        // Tests the raw fields, instance UID first, through the array form of ModuleUtils.isEmpty,
        // as CodeSQData does; the getters are not involved.
        return ModuleUtils.isEmpty(new String[]{referencedSOPInstanceUID, referencedSOPClassUID});
    }

    public void setReferencedSOPClassUID(String referencedSOPClassUID) {
        this.referencedSOPClassUID = referencedSOPClassUID;
    }

    public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
        this.referencedSOPInstanceUID = referencedSOPInstanceUID;
    }

    @Override
    public String toString() {
        return "ReferencedSQData(referencedSOPClassUID=" + this.getReferencedSOPClassUID() + ", referencedSOPInstanceUID=" + this.getReferencedSOPInstanceUID() + ")";
    }

}
