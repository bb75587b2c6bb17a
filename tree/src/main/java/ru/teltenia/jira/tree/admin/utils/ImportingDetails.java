package ru.teltenia.jira.tree.admin.utils;

/**
 * Progress of the importing job.
 */
public class ImportingDetails extends ProgressDetails {
}
