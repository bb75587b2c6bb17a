// Stand-in for the scheduler's RunMode: on one node of a cluster or on this node.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
