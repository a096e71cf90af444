package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.dicom.types.JobStatus;

/**
 * A service that runs one job at a time and reports its progress in a JobStatus that clients poll.
 * A close request raises a flag the job checks between files.
 */
public class StatusService<T> extends BaseService {

    private volatile JobStatus<T> status = new JobStatus<>();

    private volatile boolean closeService;

    public JobStatus<T> getStatus() {
        return status;
    }

    /**
     * Starts a new job: a fresh status keeping only the job type, and the close flag lowered.
     */
    public void initStatus() {
        JobStatus<T> newStatus = new JobStatus<>();
        newStatus.setJobType(status.getJobType());
        status = newStatus;
        closeService = false;
    }

    public boolean isCloseService() {
        return closeService;
    }

    public void setCloseService(boolean closeService) {
        this.closeService = closeService;
    }
}
