// Stand-in for Jira's CustomFieldSearcher: the search side of a custom field (index, JQL clause, form, renderer).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

public interface CustomFieldSearcher {
    /** Called once per field the searcher serves, before the getters. */
    void init(CustomField customField);

    SearcherInformation<CustomField> getSearchInformation();

    SearchInputTransformer getSearchInputTransformer();

    SearchRenderer getSearchRenderer();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
