// Stand-in for Jira's IssueContext: the project of an issue or of an issue being created.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public interface IssueContext {
    Project getProjectObject();
}
