// Stand-in for Jira's CustomFieldSearcherClauseHandler: how JQL clauses on a custom field are checked and queried.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;

public interface CustomFieldSearcherClauseHandler {
    ClauseValidator getClauseValidator();

    ClauseQueryFactory getClauseQueryFactory();
}
