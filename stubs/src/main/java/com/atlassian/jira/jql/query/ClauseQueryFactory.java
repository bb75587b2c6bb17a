// Stand-in for Jira's ClauseQueryFactory: turns a clause on a field into a Lucene query on the issue index.
package com.atlassian.jira.jql.query;

import com.atlassian.query.clause.TerminalClause;

public interface ClauseQueryFactory {
    QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause);
}
