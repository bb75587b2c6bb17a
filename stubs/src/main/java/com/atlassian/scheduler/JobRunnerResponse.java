// Stand-in for the scheduler's JobRunnerResponse: how a run ended.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final boolean successful;
    private final String message;

    private JobRunnerResponse(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
