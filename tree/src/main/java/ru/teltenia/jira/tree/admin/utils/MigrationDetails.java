package ru.teltenia.jira.tree.admin.utils;

/**
 * Progress of the migration job.
 */
public class MigrationDetails extends ProgressDetails {
}
