// Stand-in for Jira's SearchException: a search could not be run.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
}
