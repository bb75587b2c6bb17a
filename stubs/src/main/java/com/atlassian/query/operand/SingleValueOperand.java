// Stand-in for Jira's SingleValueOperand: one literal value.
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {
    private final String stringValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String getName() {
        return "SingleValueOperand";
    }
}
