// Stand-in for Jira's GlobalIssueContext: the context of every project and issue type.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public final class GlobalIssueContext implements JiraContextNode, IssueContext {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }

    @Override
    public Project getProjectObject() {
        return null;
    }
}
