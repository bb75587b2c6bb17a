// Stand-in for Jira's ExternalCustomFieldValue: a custom field value as a project import file holds it.
package com.atlassian.jira.imports.project.customfield;

public interface ExternalCustomFieldValue {
    String getValue();
}
