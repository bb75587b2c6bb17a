// Stand-in for Jira's OperatorClasses: named sets of operators.
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;

import java.util.Set;

public final class OperatorClasses {
    public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Set.of(
            Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT);

    private OperatorClasses() {
    }
}
