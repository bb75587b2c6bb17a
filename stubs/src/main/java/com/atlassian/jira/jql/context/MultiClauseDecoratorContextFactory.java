// Stand-in for Jira's MultiClauseDecoratorContextFactory: gives a list clause the union of its values' contexts.
package com.atlassian.jira.jql.context;

import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.HashSet;
import java.util.Set;

public class MultiClauseDecoratorContextFactory implements ClauseContextFactory {
    private final ClauseContextFactory delegate;
    private final boolean validate;

    /** With validate, a clause whose operator does not fit its operand gets the global context. */
    public MultiClauseDecoratorContextFactory(ClauseContextFactory delegate, boolean validate) {
        this.delegate = delegate;
        this.validate = validate;
    }

    /** "in (a, b)" is asked as "= a" and "= b" ("not in" as "!="); any global part makes the whole global. */
    @Override
    public ClauseContext getClauseContext(ApplicationUser searcher, TerminalClause clause) {
        if (validate && !new OperatorUsageValidator().check(searcher, clause)) {
            return ClauseContextImpl.createGlobalClauseContext();
        }
        if (!(clause.getOperand() instanceof MultiValueOperand)) {
            return delegate.getClauseContext(searcher, clause);
        }
        Operator single = clause.getOperator() == Operator.NOT_IN ? Operator.NOT_EQUALS : Operator.EQUALS;
        Set<ProjectIssueTypeContext> contexts = new HashSet<>();
        for (Operand value : ((MultiValueOperand) clause.getOperand()).getValues()) {
            for (ProjectIssueTypeContext c : delegate.getClauseContext(searcher, new TerminalClauseImpl(clause.getName(), single, value)).getContexts()) {
                if (c.isGlobal()) return ClauseContextImpl.createGlobalClauseContext();
                contexts.add(c);
            }
        }
        return contexts.isEmpty() ? ClauseContextImpl.createGlobalClauseContext() : new ClauseContextImpl(contexts);
    }

    /** The host component that makes the decorators. */
    public static class Factory {
        public ClauseContextFactory create(ClauseContextFactory delegate, boolean validate) {
            return new MultiClauseDecoratorContextFactory(delegate, validate);
        }
    }
}
