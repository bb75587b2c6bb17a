// Stand-in for Jira's query model: a search query, its where clause (null matches everything).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public interface Query {
    Clause getWhereClause();
}
