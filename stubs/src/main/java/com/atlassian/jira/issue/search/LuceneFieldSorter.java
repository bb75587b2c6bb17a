// Stand-in for Jira's LuceneFieldSorter: orders issues by the values a field keeps in the index.
package com.atlassian.jira.issue.search;

import java.util.Comparator;

public interface LuceneFieldSorter<T> {
    String getDocumentConstant();

    T getValueFromLuceneField(String documentValue);

    Comparator<T> getComparator();
}
