// Stand-in for Jira's StatisticsMapper: groups issues by a field's indexed values.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.SearchRequest;

public interface StatisticsMapper<T> extends LuceneFieldSorter<T> {
    boolean isValidValue(T value);

    boolean isFieldAlwaysPartOfAnIssue();

    SearchRequest getSearchUrlSuffix(T value, SearchRequest searchRequest);
}
