// Stands in for dcm4che's org.dcm4che3.data.ElementDictionary (dcm4che is not served by Maven
// Central). The standard data dictionary is handed on to Debian's libpixelmed-java.
package org.dcm4che3.data;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

import java.nio.charset.StandardCharsets;

/**
 * Tag to VR lookup in the PS3.6 data dictionary. Never returns null: an unknown tag gives UN.
 */
public final class ElementDictionary {

    private static final ElementDictionary STANDARD = new ElementDictionary();

    private ElementDictionary() {
    }

    public static ElementDictionary getStandardElementDictionary() {
        return STANDARD;
    }

    /**
     * The VR of a tag. Private tags are not in the standard dictionary: their private creator
     * elements (gggg,0010-00FF) are LO and the rest UN, whatever the creator.
     */
    public static VR vrOf(int tag, String privateCreator) {
        return STANDARD.vrOf(tag);
    }

    public VR vrOf(int tag) {
        int group = tag >>> 16;
        int element = tag & 0xFFFF;
        if (element == 0 && group != 0xFFFE) {
            // group length (PS3.5 7.2)
            return VR.UL;
        }
        if ((group & 1) != 0) {
            return element >= 0x0010 && element <= 0x00FF ? VR.LO : VR.UN;
        }
        if ((group & 0xFF00) == 0x5000 || (group & 0xFF00) == 0x6000) {
            // repeating groups (curves, overlays) are listed under their first group
            group &= 0xFF00;
        }
        byte[] vr = DicomDictionary.StandardDictionary.getValueRepresentationFromTag(new AttributeTag(group, element));
        return vr == null ? VR.UN : toVR(new String(vr, StandardCharsets.US_ASCII));
    }

    /** Maps pixelmed's codes, including its choices OX (OB or OW) and XS (US or SS); NO (items) gives UN. */
    private static VR toVR(String code) {
        try {
            return code.equals("OX") ? VR.OW : code.equals("XS") ? VR.US : VR.valueOf(code);
        } catch (IllegalArgumentException e) {
            return VR.UN;
        }
    }
}
