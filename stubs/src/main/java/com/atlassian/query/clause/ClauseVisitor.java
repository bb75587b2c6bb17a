// Stand-in for Jira's ClauseVisitor: visits a clause (Clause.accept hands it the clause; it walks sub-clauses itself).
package com.atlassian.query.clause;

public interface ClauseVisitor<R> {
    R visit(Clause clause);
}
