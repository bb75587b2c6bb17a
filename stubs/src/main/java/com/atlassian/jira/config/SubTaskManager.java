// Stand-in for Jira's SubTaskManager: the sub-task issue types.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface SubTaskManager {
    Collection<IssueType> getSubTaskIssueTypeObjects();
}
