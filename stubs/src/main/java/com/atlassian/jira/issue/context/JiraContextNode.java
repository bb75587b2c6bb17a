// Stand-in for Jira's JiraContextNode: a node of a field context (a project, or global with none).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public interface JiraContextNode {
    Project getProjectObject();
}
