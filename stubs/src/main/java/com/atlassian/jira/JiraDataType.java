// Stand-in for Jira's JiraDataType: the kind of value a clause or function deals in.
package com.atlassian.jira;

public interface JiraDataType {
}
