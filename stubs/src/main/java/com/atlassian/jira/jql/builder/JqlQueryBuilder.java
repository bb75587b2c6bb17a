// Stand-in for Jira's JqlQueryBuilder: builds a Query, optionally starting from another query's where clause.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

public class JqlQueryBuilder {
    private final JqlClauseBuilder where;

    private JqlQueryBuilder(Query query) {
        where = new JqlClauseBuilder(this, query == null ? null : query.getWhereClause());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    /**
     * Takes only the where clause of the query; Jira's builder also copies its ordering.
     */
    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public Query buildQuery() {
        return new QueryImpl(where.buildClause());
    }
}
