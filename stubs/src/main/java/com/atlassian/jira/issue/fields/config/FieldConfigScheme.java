// Stand-in for Jira's FieldConfigScheme: a custom field context: its projects and its one field config.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface FieldConfigScheme {
    Long getId();

    String getName();

    /** One node per project; a node without a project is the global context. */
    List<JiraContextNode> getContexts();

    FieldConfig getOneAndOnlyConfig();

    CustomField getField();
}
