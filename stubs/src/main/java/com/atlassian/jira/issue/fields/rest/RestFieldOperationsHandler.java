// Stand-in for Jira's RestFieldOperationsHandler: applies a field's REST edit operations to issue input parameters.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;
import java.util.Set;

public interface RestFieldOperationsHandler {
    Set<String> getSupportedOperations();

    /** Issue is null for a create. */
    ErrorCollection updateIssueInputParameters(IssueContext issueContext, Issue issue, String fieldId,
                                               IssueInputParameters inputParameters, List<FieldOperationHolder> operations);
}
