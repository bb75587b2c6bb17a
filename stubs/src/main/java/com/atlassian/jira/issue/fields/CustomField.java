// Stand-in for Jira's CustomField: a custom field with its type and per-issue configuration.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.search.ClauseNames;

import java.util.List;

public interface CustomField extends Field {
    CustomFieldType getCustomFieldType();

    FieldConfig getRelevantConfig(Issue issue);

    /** An issue's config as above; otherwise the config of the field's scheme for the context's project. */
    default FieldConfig getRelevantConfig(IssueContext issueContext) {
        if (issueContext instanceof Issue) return getRelevantConfig((Issue) issueContext);
        FieldConfigScheme scheme = ComponentAccessor.getComponent(FieldConfigSchemeManager.class)
                .getRelevantConfigScheme(issueContext.getProjectObject(), this);
        return scheme == null ? null : scheme.getOneAndOnlyConfig();
    }

    /** The field's value as the issue holds it. */
    default Object getValue(Issue issue) {
        return issue.getCustomFieldValue(this);
    }

    /** The number of the id "customfield_N". */
    default Long getIdAsLong() {
        return Long.valueOf(getId().substring(getId().lastIndexOf('_') + 1));
    }

    default String getNameKey() {
        return getName();
    }

    default String getFieldName() {
        return getName();
    }

    /** No description unless the host keeps one. */
    default String getDescription() {
        return null;
    }

    /** "cf[N]" first, then the field's name. */
    default ClauseNames getClauseNames() {
        return new ClauseNames("cf[" + getIdAsLong() + "]", getName());
    }

    default List<FieldConfigScheme> getConfigurationSchemes() {
        return ComponentAccessor.getComponent(FieldConfigSchemeManager.class).getConfigSchemesForField(this);
    }
}
