// Stand-in for Jira's query Clause: a node of a query's where clause.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
    String getName();

    List<Clause> getClauses();

    /** Hands this clause to the visitor, which walks the sub-clauses itself. */
    default <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
