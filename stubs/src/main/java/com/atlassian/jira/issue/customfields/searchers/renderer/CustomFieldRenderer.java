// Stand-in for Jira's CustomFieldRenderer: renders a custom field searcher's templates with the field and its form values added.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Map;

import webwork.action.Action;

public class CustomFieldRenderer implements SearchRenderer {
    private final CustomFieldSearcherModuleDescriptor descriptor;
    private final CustomField field;
    private final CustomFieldValueProvider valueProvider;

    /**
     * The clause names and visibility manager are ignored in this stub, while Jira's renderer uses
     * them to decide relevance and visibility.
     */
    public CustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor descriptor, CustomField field,
                               CustomFieldValueProvider valueProvider, FieldVisibilityManager fieldVisibilityManager) {
        this.descriptor = descriptor;
        this.field = field;
        this.valueProvider = valueProvider;
    }

    public CustomField getField() {
        return field;
    }

    @Override
    public String getEditHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action, Map<String, Object> velocityParams) {
        return descriptor.getSearchHtml(addFieldParams(fieldValuesHolder, velocityParams));
    }

    @Override
    public String getViewHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action, Map<String, Object> velocityParams) {
        return descriptor.getViewHtml(addFieldParams(fieldValuesHolder, velocityParams));
    }

    /** Adds "customField" and "value" (the form values). */
    private Map<String, Object> addFieldParams(FieldValuesHolder fieldValuesHolder, Map<String, Object> velocityParams) {
        velocityParams.put("customField", field);
        velocityParams.put("value", valueProvider.getStringValue(field, fieldValuesHolder));
        return velocityParams;
    }
}
