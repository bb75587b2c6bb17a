// Stand-in for Jira's QueryFactoryResult: the Lucene query a clause becomes.
package com.atlassian.jira.jql.query;

import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

public class QueryFactoryResult {
    private final Query luceneQuery;

    public QueryFactoryResult(Query luceneQuery) {
        this.luceneQuery = luceneQuery;
    }

    /** Matches no issue. */
    public static QueryFactoryResult createFalseResult() {
        return new QueryFactoryResult(new MatchNoDocsQuery());
    }

    public Query getLuceneQuery() {
        return luceneQuery;
    }
}
