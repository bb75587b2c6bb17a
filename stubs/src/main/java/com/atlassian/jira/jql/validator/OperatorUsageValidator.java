// Stand-in for Jira's OperatorUsageValidator: whether a clause's operator fits its operand.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;

public class OperatorUsageValidator {

    /** "is" and "is not" take EMPTY, "in" and "not in" a list or a function, the others no list. */
    public boolean check(ApplicationUser searcher, TerminalClause clause) {
        Operand operand = clause.getOperand();
        switch (clause.getOperator()) {
            case IS:
            case IS_NOT:
                return operand instanceof EmptyOperand;
            case IN:
            case NOT_IN:
                return operand instanceof MultiValueOperand || operand instanceof FunctionOperand;
            default:
                return !(operand instanceof MultiValueOperand);
        }
    }
}
