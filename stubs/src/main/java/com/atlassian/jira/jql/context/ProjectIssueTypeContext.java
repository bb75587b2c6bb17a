// Stand-in for Jira's ProjectIssueTypeContext: one project and issue type a clause applies to (null: all of them).
package com.atlassian.jira.jql.context;

import java.util.Objects;

public final class ProjectIssueTypeContext {
    private final Long projectId;
    private final String issueTypeId;

    public ProjectIssueTypeContext(Long projectId, String issueTypeId) {
        this.projectId = projectId;
        this.issueTypeId = issueTypeId;
    }

    public boolean isGlobal() {
        return projectId == null && issueTypeId == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectIssueTypeContext && Objects.equals(((ProjectIssueTypeContext) o).projectId, projectId)
                && Objects.equals(((ProjectIssueTypeContext) o).issueTypeId, issueTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, issueTypeId);
    }
}
