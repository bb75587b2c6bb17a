// Stand-in for Jira's IssueConstant: an issue type, priority, status or resolution.
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getId();

    String getName();
}
