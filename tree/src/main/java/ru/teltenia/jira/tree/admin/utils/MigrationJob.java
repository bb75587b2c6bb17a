package ru.teltenia.jira.tree.admin.utils;

import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * The migration of a context's issue values to another schema. Nothing in this code schedules it;
 * the contexts REST resource only reports jobs under its runner key.
 */
public class MigrationJob {

    public static JobRunnerKey getRunnerKey() {
        return JobRunnerKey.of(MigrationJob.class.getName());
    }
}
