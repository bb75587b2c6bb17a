// Stand-in for Jira's TerminalClauseImpl: a field name, an operator and an operand.
package com.atlassian.query.clause;

import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;

public class TerminalClauseImpl implements TerminalClause {
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(String name, Operator operator, Operand operand) {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    /** "name = value" for one value, "name in (values)" for several. */
    public TerminalClauseImpl(String name, String... values) {
        this(name, values.length == 1 ? Operator.EQUALS : Operator.IN,
                values.length == 1 ? new SingleValueOperand(values[0]) : new MultiValueOperand(values));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public Operand getOperand() {
        return operand;
    }
}
