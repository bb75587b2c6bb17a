// Stand-in for Jira's CustomFieldSearcherClauseHandler: how JQL clauses on a custom field are checked, queried and completed.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public interface CustomFieldSearcherClauseHandler {
    ClauseValidator getClauseValidator();

    ClauseQueryFactory getClauseQueryFactory();

    ClauseContextFactory getClauseContextFactory();

    Set<Operator> getSupportedOperators();

    JiraDataType getDataType();
}
