// Stand-in for Jira's ConstantsManager: issue types by id.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface ConstantsManager {
    IssueType getIssueType(String id);

    Collection<IssueType> getAllIssueTypeObjects();
}
