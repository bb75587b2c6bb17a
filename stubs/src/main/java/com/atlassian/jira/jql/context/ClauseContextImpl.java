// Stand-in for Jira's ClauseContextImpl: a set of project and issue type contexts.
package com.atlassian.jira.jql.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClauseContextImpl implements ClauseContext {
    private final Set<ProjectIssueTypeContext> contexts;

    public ClauseContextImpl(Set<ProjectIssueTypeContext> contexts) {
        this.contexts = new HashSet<>(contexts);
    }

    /** Every project and issue type. */
    public static ClauseContext createGlobalClauseContext() {
        return new ClauseContextImpl(Collections.singleton(new ProjectIssueTypeContext(null, null)));
    }

    @Override
    public Set<ProjectIssueTypeContext> getContexts() {
        return contexts;
    }
}
