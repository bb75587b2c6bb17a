// Stand-in for the scheduler's JobDetails: a scheduled job as the scheduler lists it.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

public class JobDetails {
    private final JobId jobId;
    private final JobConfig config;

    public JobDetails(JobId jobId, JobConfig config) {
        this.jobId = jobId;
        this.config = config;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey() {
        return config.getJobRunnerKey();
    }

    /** The job config's own parameter map. */
    public Map<String, Serializable> getParameters() {
        return config.getParameters();
    }
}
