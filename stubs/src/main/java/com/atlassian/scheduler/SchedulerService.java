// Stand-in for the scheduler's SchedulerService: job runners by key and the jobs scheduled for them.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    /** Runs the job at its schedule time with the runner registered for its key; a run-once job is gone once it has run. */
    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;

    /** The jobs of the key that are waiting or running. */
    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey);
}
