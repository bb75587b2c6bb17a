// Stand-in for Jira's Worklog: the work log an IssueEvent may carry (the stand-in keeps none).
package com.atlassian.jira.issue.worklog;

public interface Worklog {
}
