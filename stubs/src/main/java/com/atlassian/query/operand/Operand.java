// Stand-in for Jira's query Operand: the value side of a terminal clause.
package com.atlassian.query.operand;

public interface Operand {
    String getName();
}
