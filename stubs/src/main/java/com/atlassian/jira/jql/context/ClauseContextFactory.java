// Stand-in for Jira's ClauseContextFactory: the context of a clause on a field.
package com.atlassian.jira.jql.context;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

public interface ClauseContextFactory {
    ClauseContext getClauseContext(ApplicationUser searcher, TerminalClause terminalClause);
}
