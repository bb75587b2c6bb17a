package ru.teltenia.jira.tree.admin.utils;

import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * The re-indexing of issues after option changes. Nothing in this code schedules it; the options
 * REST resource only reports jobs under its runner key.
 */
public class IndexingJob {

    public static JobRunnerKey getRunnerKey() {
        return JobRunnerKey.of(IndexingJob.class.getName());
    }
}
