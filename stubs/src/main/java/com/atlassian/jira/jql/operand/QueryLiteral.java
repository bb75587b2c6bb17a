// Stand-in for Jira's QueryLiteral: one resolved JQL value (text, number or empty) and the operand it came from.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

public class QueryLiteral {
    private final Operand sourceOperand;
    private final String stringValue;
    private final Long longValue;

    /** The empty literal (EMPTY). */
    public QueryLiteral() {
        this(null, null, null);
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this(sourceOperand, stringValue, null);
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this(sourceOperand, null, longValue);
    }

    private QueryLiteral(Operand sourceOperand, String stringValue, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
        this.longValue = longValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    /** The value as text; null when empty. */
    public String asString() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    /** Literals are equal by value; the source operand does not count. */
    @Override
    public boolean equals(Object o) {
        return o instanceof QueryLiteral && Objects.equals(((QueryLiteral) o).stringValue, stringValue)
                && Objects.equals(((QueryLiteral) o).longValue, longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : asString();
    }
}
