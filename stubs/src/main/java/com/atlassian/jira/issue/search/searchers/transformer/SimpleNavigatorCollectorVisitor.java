// Stand-in for Jira's SimpleNavigatorCollectorVisitor: collects a field's clauses; valid while none of them is under OR or NOT.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

public class SimpleNavigatorCollectorVisitor implements ClauseVisitor<Void> {
    private final ClauseNames clauseNames;
    private final List<TerminalClause> clauses = new ArrayList<>();
    private boolean valid = true;
    private int negations;

    public SimpleNavigatorCollectorVisitor(ClauseNames clauseNames) {
        this.clauseNames = clauseNames;
    }

    @Override
    public Void visit(Clause clause) {
        if (clause instanceof TerminalClause) {
            if (clauseNames.contains(clause.getName())) {
                clauses.add((TerminalClause) clause);
                if (negations > 0) valid = false;
            }
            return null;
        }
        boolean negating = !"AND".equals(clause.getName());
        if (negating) negations++;
        for (Clause sub : clause.getClauses()) sub.accept(this);
        if (negating) negations--;
        return null;
    }

    public List<TerminalClause> getClauses() {
        return clauses;
    }

    public boolean isValid() {
        return valid;
    }
}
