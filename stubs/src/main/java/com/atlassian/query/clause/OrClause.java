// Stand-in for Jira's OrClause: matches what any of its clauses matches.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrClause implements Clause {
    private final List<Clause> clauses;

    public OrClause(Collection<? extends Clause> clauses) {
        this.clauses = new ArrayList<>(clauses);
    }

    @Override
    public String getName() {
        return "OR";
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }
}
