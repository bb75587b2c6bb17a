// Stand-in for the scheduler's JobRunnerRequest: the config of the job being run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public class JobRunnerRequest {
    private final JobConfig jobConfig;

    public JobRunnerRequest(JobId jobId, JobConfig jobConfig) {
        this.jobConfig = jobConfig;
    }

    public JobConfig getJobConfig() {
        return jobConfig;
    }
}
