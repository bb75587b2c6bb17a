// Stand-in for Jira's SearchInputTransformer: between search form values, held per field, and a query's clause.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.ActionParams;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

/**
 * Unlike Jira's interface, this one declares no validateParams step for checking the form values.
 */
public interface SearchInputTransformer {
    void populateFromParams(ApplicationUser user, FieldValuesHolder fieldValuesHolder, ActionParams actionParams);

    void populateFromQuery(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext);

    boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext);

    Clause getSearchClause(ApplicationUser user, FieldValuesHolder fieldValuesHolder);
}
