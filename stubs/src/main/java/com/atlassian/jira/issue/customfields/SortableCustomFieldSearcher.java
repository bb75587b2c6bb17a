// Stand-in for Jira's SortableCustomFieldSearcher: a searcher that can order issues by its field.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;

public interface SortableCustomFieldSearcher {
    LuceneFieldSorter<?> getSorter(CustomField customField);
}
