// Stand-in for Jira's QueryImpl: a query made of one where clause.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl implements Query {
    private final Clause whereClause;

    public QueryImpl(Clause whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }
}
