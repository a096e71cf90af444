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
        return switch (this) {
            case AE, AS, CS, DA, DS, DT, IS, LO, LT, PN, SH, ST, TM, UC, UI, UR, UT -> true;
            default -> false;
        };
    }

    /** Binary integer VRs. */
    public boolean isIntType() {
        return switch (this) {
            case SL, SS, SV, UL, US, UV -> true;
            default -> false;
        };
    }

    /** VRs whose value is an opaque byte stream. */
    public boolean isInlineBinary() {
        return switch (this) {
            case OB, OD, OF, OL, OV, OW, UN -> true;
            default -> false;
        };
    }

    /**
     * True for the VRs that have a 2-byte reserved field and a 4-byte length in explicit VR
     * encoding (PS3.5 7.1.2); the others have a 2-byte length.
     */
    public boolean hasLongLength() {
        return isInlineBinary() || switch (this) {
            case SQ, SV, UC, UR, UT, UV -> true;
            default -> false;
        };
    }

    /** Text VRs that hold one value: a backslash is part of the text. */
    public boolean isSingleText() {
        return this == LT || this == ST || this == UT || this == UR;
    }

    /** Size of one binary value, 0 for text, sequences and byte streams. */
    public int numBytes() {
        return switch (this) {
            case SS, US -> 2;
            case AT, FL, SL, UL -> 4;
            case FD, SV, UV -> 8;
            default -> 0;
        };
    }

    /** Byte used to pad a value to even length: NUL for UI and binary VRs, space for text. */
    public int paddingByte() {
        return isStringType() && this != UI ? ' ' : 0;
    }
}
