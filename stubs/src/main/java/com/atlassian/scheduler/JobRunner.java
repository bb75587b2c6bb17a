// Stand-in for the scheduler's JobRunner: the code a job runs.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
