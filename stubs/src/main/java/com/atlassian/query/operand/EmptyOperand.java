// Stand-in for Jira's EmptyOperand: the EMPTY of "is EMPTY".
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {
    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    @Override
    public String getName() {
        return "EMPTY";
    }
}
