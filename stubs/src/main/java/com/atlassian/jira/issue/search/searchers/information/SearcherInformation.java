// Stand-in for Jira's SearcherInformation: a searcher's id, name key, indexers and field.
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {
    String getId();

    String getNameKey();

    List<FieldIndexer> getRelatedIndexers();

    T getField();
}
