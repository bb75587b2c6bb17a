// Stand-in for Jira's JqlOperandResolver: the literals an operand stands for (a single value one, a list one each, EMPTY one empty literal, a function its values).
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.List;

public interface JqlOperandResolver {
    List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause);

    List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause);
}
