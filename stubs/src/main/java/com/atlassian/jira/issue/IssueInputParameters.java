// Stand-in for Jira's IssueInputParameters: field values for an issue create or update.
package com.atlassian.jira.issue;

public interface IssueInputParameters {
    IssueInputParameters addCustomFieldValue(String customFieldId, String... values);
}
