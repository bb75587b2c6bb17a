// Stand-in for Jira's TerminalClause: "field operator operand".
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause extends Clause {
    Operator getOperator();

    Operand getOperand();
}
