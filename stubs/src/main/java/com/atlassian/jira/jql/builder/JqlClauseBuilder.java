// Stand-in for Jira's JqlClauseBuilder: builds a where clause whose parts are joined with AND.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public class JqlClauseBuilder {
    private final JqlQueryBuilder parent;
    private final List<Clause> clauses = new ArrayList<>();

    JqlClauseBuilder(JqlQueryBuilder parent, Clause start) {
        this.parent = parent;
        if (start != null) {
            clauses.add(start);
        }
    }

    /**
     * Does nothing, since every part is joined with AND anyway; Jira's builder instead sets AND as
     * the operator that joins the next condition.
     */
    public JqlClauseBuilder and() {
        return this;
    }

    /** "issue in (keys)". */
    public JqlClauseBuilder issue(String... keys) {
        clauses.add(new TerminalClauseImpl("issue", Operator.IN, new MultiValueOperand(keys)));
        return this;
    }

    /** "clauseName operator value". */
    public JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String value) {
        clauses.add(new TerminalClauseImpl(clauseName, operator, new SingleValueOperand(value)));
        return this;
    }

    /** "clauseName is EMPTY". */
    public JqlClauseBuilder addEmptyCondition(String clauseName) {
        clauses.add(new TerminalClauseImpl(clauseName, Operator.IS, EmptyOperand.EMPTY));
        return this;
    }

    public Clause buildClause() {
        if (clauses.isEmpty()) {
            return null;
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
