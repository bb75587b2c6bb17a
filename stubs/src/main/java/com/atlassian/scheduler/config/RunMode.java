// Stand-in for the scheduler's RunMode: where a job runs (the host is one node).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY
}
