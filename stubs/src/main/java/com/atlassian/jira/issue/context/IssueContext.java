// Stand-in for Jira's IssueContext: a project and issue type, as of an issue or an issue being created.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public interface IssueContext {
    Project getProjectObject();

    String getIssueTypeId();
}
