// Stand-in for the scheduler's JobConfig: runner key, schedule and parameters of a job (one node: the run mode is not kept).
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule = Schedule.runOnce(null);
    private Map<String, Serializable> parameters = new HashMap<>();

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    public JobConfig withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobConfig withRunMode(RunMode runMode) {
        return this;
    }

    /** The map is kept as given, not copied: the runner and the job's details see the same parameter objects. */
    public JobConfig withParameters(Map<String, Serializable> parameters) {
        this.parameters = parameters;
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }
}
