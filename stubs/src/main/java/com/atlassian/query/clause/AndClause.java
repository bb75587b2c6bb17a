// Stand-in for Jira's AndClause: matches what all its clauses match.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AndClause implements Clause {
    private final List<Clause> clauses;

    public AndClause(Collection<? extends Clause> clauses) {
        this.clauses = new ArrayList<>(clauses);
    }

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }
}
