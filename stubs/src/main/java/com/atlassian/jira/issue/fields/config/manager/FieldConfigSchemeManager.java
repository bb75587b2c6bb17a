// Stand-in for Jira's FieldConfigSchemeManager: the contexts (config schemes) of custom fields.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.List;

public interface FieldConfigSchemeManager {
    FieldConfigScheme getConfigSchemeForFieldConfig(FieldConfig fieldConfig);

    List<FieldConfigScheme> getConfigSchemesForField(CustomField field);

    /** The field's scheme for the project (a project's own scheme before a global one); null if none. */
    FieldConfigScheme getRelevantConfigScheme(Project project, CustomField field);
}
