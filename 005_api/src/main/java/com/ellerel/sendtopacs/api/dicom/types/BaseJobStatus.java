/*
 * Holds the progress of a job: its type, total and processed counts, start and completion values
 * and an error text. String getters pass through Common.getString, while the counts are plain ints
 * that start at 0. JobStatus extends this class with per-file result lists.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * Base job status class containing job progress information
 */
public class BaseJobStatus {
    
    private String jobType;
    
    /**
     * Total and processed start at 0 and are stored as given; nothing here checks that processed
     * stays at or below total.
     */
    private int total;
    
    private int processed;
    
    /**
     * Started, completed and error are free-form strings; JobStatus.toString tests completed and
     * error for emptiness to decide how much detail to print.
     */
    private String started;
    
    private String completed;
    
    private String error;

    public String getJobType() {
        return Common.getString(jobType);
    }

    public String getStarted() {
        return Common.getString(started);
    }

    public String getCompleted() {
        return Common.getString(completed);
    }

    public String getError() {
        return Common.getString(error);
    }

    public int getTotal() {
        return total;
    }

    public int getProcessed() {
        return processed;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Reads every value through its getter, so the strings appear as Common.getString returns
     * them.
     */
    @Override
    public String toString() {
        return "BaseJobStatus(" +
               "jobType=" + getJobType() + 
               ", total=" + getTotal() + 
               ", processed=" + getProcessed() + 
               ", started=" + getStarted() + 
               ", completed=" + getCompleted() + 
               ", error=" + getError() + 
               ")";
    }
}
