// Stands in for dcm4che's org.dcm4che3.data.VR (dcm4che is not served by Maven Central).
// Written from the project's callers and DICOM PS3.5 section 6.2.
package org.dcm4che3.data;

/**
 * DICOM Value Representations (PS3.5 6.2), named by their two-letter codes.
 */
public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW,
    PN, SH, SL, SQ, SS, ST, SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

    /** Character string VRs: values are text, several values split by a backslash. */
    public boolean isStringType() {
        switch (this) {
            case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT:
            case PN: case SH: case ST: case TM: case UC: case UI: case UR: case UT:
                return true;
            default:
                return false;
        }
    }

    /** Binary integer VRs. */
    public boolean isIntType() {
        switch (this) {
            case SL: case SS: case SV: case UL: case US: case UV:
                return true;
            default:
                return false;
        }
    }

    /** VRs whose value is an opaque byte stream. */
    public boolean isInlineBinary() {
        switch (this) {
            case OB: case OD: case OF: case OL: case OV: case OW: case UN:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for the VRs that have a 2-byte reserved field and a 4-byte length in explicit VR
     * encoding (PS3.5 7.1.2); the others have a 2-byte length.
     */
    public boolean hasLongLength() {
        switch (this) {
            case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV:
            case UC: case UN: case UR: case UT: case UV:
                return true;
            default:
                return false;
        }
    }

    /** Text VRs that hold one value: a backslash is part of the text. */
    public boolean isSingleText() {
        return this == LT || this == ST || this == UT || this == UR;
    }

    /** Size of one binary value, 0 for text, sequences and byte streams. */
    public int numBytes() {
        switch (this) {
            case SS: case US:
                return 2;
            case AT: case FL: case SL: case UL:
                return 4;
            case FD: case SV: case UV:
                return 8;
            default:
                return 0;
        }
    }

    /** Byte used to pad a value to even length: NUL for UI and binary VRs, space for text. */
    public int paddingByte() {
        return isStringType() && this != UI ? ' ' : 0;
    }
}
