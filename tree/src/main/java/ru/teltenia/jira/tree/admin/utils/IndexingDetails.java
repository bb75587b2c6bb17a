package ru.teltenia.jira.tree.admin.utils;

/**
 * Progress of the indexing job.
 */
public class IndexingDetails extends ProgressDetails {
}
