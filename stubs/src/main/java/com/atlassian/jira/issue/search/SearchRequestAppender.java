// Stand-in for Jira's SearchRequestAppender: narrows a search to a value (statistics drill-down).
package com.atlassian.jira.issue.search;

public interface SearchRequestAppender<T> {
    SearchRequest appendInclusiveSingleValueClause(T value, SearchRequest searchRequest);

    SearchRequest appendExclusiveMultiValueClause(Iterable<? extends T> values, SearchRequest searchRequest);

    interface Factory<T> {
        SearchRequestAppender<T> getSearchRequestAppender();
    }
}
