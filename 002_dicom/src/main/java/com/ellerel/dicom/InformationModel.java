package com.ellerel.dicom;

/**
 * C-FIND information models (PS3.4 C.6 and K.6) with their SOP class and the Query/Retrieve Level
 * queried; the Modality Worklist model has no level.
 */
public enum InformationModel {
    PATIENT_ROOT("1.2.840.10008.5.1.4.1.2.1.1", CFind.Levels.PATIENT),
    STUDY_ROOT("1.2.840.10008.5.1.4.1.2.2.1", CFind.Levels.STUDY),
    PATIENT_STUDY_ONLY("1.2.840.10008.5.1.4.1.2.3.1", CFind.Levels.STUDY),
    MWL("1.2.840.10008.5.1.4.31", null);

    private final String cuid;
    private final String level;

    InformationModel(String cuid, String level) {
        this.cuid = cuid;
        this.level = level;
    }

    public String getCuid() {
        return cuid;
    }

    /** Query/Retrieve Level, or null for MWL. */
    public String getLevel() {
        return level;
    }
}
