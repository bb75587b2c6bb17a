// Stand-in for Jira's FieldConfig: the configuration of a custom field in one context.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;

public interface FieldConfig {
    Long getId();

    /** The field of the config's scheme. */
    default CustomField getCustomField() {
        FieldConfigScheme scheme = ComponentAccessor.getComponent(FieldConfigSchemeManager.class).getConfigSchemeForFieldConfig(this);
        return scheme == null ? null : scheme.getField();
    }
}
