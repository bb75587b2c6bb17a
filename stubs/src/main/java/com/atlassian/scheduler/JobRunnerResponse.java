// Stand-in for the scheduler's JobRunnerResponse: how a run ended; the host keeps no run history, so it reads nothing from it.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse();
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse();
    }
}
