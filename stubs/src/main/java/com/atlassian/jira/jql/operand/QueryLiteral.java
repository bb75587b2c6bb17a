// Stand-in for Jira's QueryLiteral: one resolved JQL value (text or empty).
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

public class QueryLiteral {
    private final String stringValue;

    /** The empty literal (EMPTY). */
    public QueryLiteral() {
        this(null, null);
    }

    /** The source operand is not kept. */
    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isEmpty() {
        return stringValue == null;
    }

    /** The value as text; null when empty. */
    public String asString() {
        return stringValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryLiteral && Objects.equals(((QueryLiteral) o).stringValue, stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(stringValue);
    }
}
