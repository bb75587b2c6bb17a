// Stand-in for Jira's AbstractCustomFieldSearchInputTransformer: a custom field's form values live in the holder under the searcher's id.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.ActionParams;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps fewer members than Jira's AbstractCustomFieldSearchInputTransformer.
 */
public abstract class AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
    private final CustomField customField;
    private final String urlParameterName;
    private final CustomFieldInputHelper customFieldInputHelper;

    protected AbstractCustomFieldSearchInputTransformer(CustomField customField, String urlParameterName, CustomFieldInputHelper customFieldInputHelper) {
        this.customField = customField;
        this.urlParameterName = urlParameterName;
        this.customFieldInputHelper = customFieldInputHelper;
    }

    protected abstract Clause getClauseFromParams(ApplicationUser user, CustomFieldParams customFieldParams);

    protected abstract CustomFieldParams getParamsFromSearchRequest(ApplicationUser user, Query query, SearchContext searchContext);

    protected CustomField getCustomField() {
        return customField;
    }

    protected String getClauseName(ApplicationUser user, ClauseNames clauseNames) {
        return customFieldInputHelper.getUniqueClauseName(user, clauseNames.getPrimaryName(), customField.getName());
    }

    /** The request's values of the parameter, if any, as the field's params. */
    @Override
    public void populateFromParams(ApplicationUser user, FieldValuesHolder fieldValuesHolder, ActionParams actionParams) {
        String[] values = actionParams.getValuesForKey(urlParameterName);
        if (values != null && values.length > 0) {
            fieldValuesHolder.put(urlParameterName, new CustomFieldParamsImpl(customField, new ArrayList<>(Arrays.asList(values))));
        }
    }

    @Override
    public void populateFromQuery(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext) {
        CustomFieldParams params = getParamsFromSearchRequest(user, query, searchContext);
        if (params != null) fieldValuesHolder.put(urlParameterName, params);
    }

    @Override
    public Clause getSearchClause(ApplicationUser user, FieldValuesHolder fieldValuesHolder) {
        Object params = fieldValuesHolder.get(urlParameterName);
        return params instanceof CustomFieldParams ? getClauseFromParams(user, (CustomFieldParams) params) : null;
    }
}
