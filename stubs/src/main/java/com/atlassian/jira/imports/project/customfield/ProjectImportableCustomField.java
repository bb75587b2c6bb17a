// Stand-in for Jira's ProjectImportableCustomField: a custom field type that takes part in project imports.
package com.atlassian.jira.imports.project.customfield;

public interface ProjectImportableCustomField {
    ProjectCustomFieldImporter getProjectImporter();
}
