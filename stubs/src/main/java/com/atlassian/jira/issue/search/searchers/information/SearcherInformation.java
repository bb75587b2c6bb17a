// Stand-in for Jira's SearcherInformation: the indexers of a searcher (T: the field type it searches).
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {
    List<FieldIndexer> getRelatedIndexers();
}
