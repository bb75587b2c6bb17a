// Stand-in for Jira's FieldIndexer: writes a field's values of an issue into its index document.
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

public interface FieldIndexer {
    void addIndex(Document doc, Issue issue);
}
