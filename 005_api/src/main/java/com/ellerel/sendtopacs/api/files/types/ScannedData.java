package com.ellerel.sendtopacs.api.files.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a scan: the files found and the DICOM studies they belong to, one entry per study UID.
 */
public class ScannedData {
    private final List<FileDataExtDicom> files = new ArrayList<>();
    private final List<ScannedDicomData> studies = new ArrayList<>();

    /**
     * Live lists: callers add, sort and remove in place.
     */
    public List<FileDataExtDicom> getFiles() {
        return files;
    }

    public List<ScannedDicomData> getStudies() {
        return studies;
    }

    public boolean hasFileId(String id) {
        return files.stream().anyMatch(item -> item.getId().equals(id));
    }

    /**
     * Adds one file's values to the study with the same UID. Returns false when there is none.
     */
    public boolean updatedExistingStudy(String studyUid, String modality, String charset, int seriesNumber, String fileId) {
        ScannedDicomData study = findStudy(studyUid);
        if (study == null) {
            return false;
        }
        study.setModality(modality);
        study.setCharset(charset);
        study.setSeriesNumber(Math.max(study.getSeriesNumber(), seriesNumber));
        if (!study.getFileIds().contains(fileId)) {
            study.getFileIds().add(fileId);
        }
        return true;
    }

    /**
     * Merges a study found elsewhere (e.g. in an archive) into the one with the same UID. Returns
     * false when there is none.
     */
    public boolean updatedExistingStudy(ScannedDicomData other) {
        ScannedDicomData study = findStudy(other.getStudyUid());
        if (study == null) {
            return false;
        }
        other.getModalities().forEach(study::setModality);
        other.getCharsets().forEach(study::setCharset);
        study.setSeriesNumber(Math.max(study.getSeriesNumber(), other.getSeriesNumber()));
        other.getFileIds().stream()
                .filter(id -> !study.getFileIds().contains(id))
                .forEach(study.getFileIds()::add);
        return true;
    }

    private ScannedDicomData findStudy(String studyUid) {
        return studies.stream()
                .filter(item -> item.getStudyUid().equals(studyUid))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String toString() {
        return "ScannedData(" +
                "files=" + getFiles() +
                ", studies=" + getStudies() +
                ')';
    }
}
