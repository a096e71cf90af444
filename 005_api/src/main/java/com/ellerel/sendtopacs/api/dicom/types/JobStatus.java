/*
 * Extends the base job status with two lists that collect completed and failed items of any type
 * T. Single items are added under a lock on the list object, and the getters hand back the live
 * lists.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Job status class with generic file type support for completed and failed files
 */
public class JobStatus<T> extends BaseJobStatus {

    /**
     * Created on construction, so the getters never return null unless a setter replaces the list
     * with null.
     */
    private List<T> completedFiles = new ArrayList<>();

    private List<T> failedFiles = new ArrayList<>();

    /**
     * Returns the list itself rather than a copy; the lock covers only the return, so a caller
     * that iterates while other threads add must arrange its own locking on the same list.
     */
    public List<T> getCompletedFiles() {
        synchronized (completedFiles) {
            return completedFiles;
        }
    }

    /**
     * Appends one item rather than replacing the list, holding the list's own lock so concurrent
     * adds do not interleave.
     */
    public void setCompletedFile(T completedFile) {
        synchronized (completedFiles) {
            completedFiles.add(completedFile);
        }
    }

    public List<T> getFailedFiles() {
        synchronized (failedFiles) {
            return failedFiles;
        }
    }

    public void setFailedFile(T failedFile) {
        synchronized (failedFiles) {
            failedFiles.add(failedFile);
        }
    }

    @Override
    public String toString() {
        // While error and completed are both empty, prints a short summary with the list sizes;
        // once either holds text, prints both full lists followed by the base fields.
        if (getError().isEmpty() && getCompleted().isEmpty())
            return "{" +
                    "jobType='" + getJobType() + '\'' +
                    ", total=" + getTotal() +
                    ", processed=" + getProcessed() +
                    ", completedFiles=" + completedFiles.size() +
                    ", failedFiles=" + failedFiles.size() +
                    '}';
        return "{" +
                "completedFiles=" + completedFiles +
                ", failedFiles=" + failedFiles +
                ", " + super.toString() +
                '}';
    }

    /**
     * Replaces the list object, so later adds lock on the new list rather than the old one.
     */
    public void setCompletedFiles(List<T> completedFiles) {
        this.completedFiles = completedFiles;
    }

    public void setFailedFiles(List<T> failedFiles) {
        this.failedFiles = failedFiles;
    }
}
