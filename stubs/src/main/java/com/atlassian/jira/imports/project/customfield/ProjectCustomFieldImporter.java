// Stand-in for Jira's ProjectCustomFieldImporter: checks and maps a custom field's values during a project import.
package com.atlassian.jira.imports.project.customfield;

import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;

public interface ProjectCustomFieldImporter {
    /** Null or an empty set when the value can be mapped. */
    MessageSet canMapImportValue(ProjectImportMapper projectImportMapper, ExternalCustomFieldValue customFieldValue, FieldConfig fieldConfig, I18nHelper i18nHelper);

    MappedCustomFieldValue getMappedImportValue(ProjectImportMapper projectImportMapper, ExternalCustomFieldValue customFieldValue, FieldConfig fieldConfig);

    /** The value to store (the parent key, for cascading values, is not kept). */
    class MappedCustomFieldValue {
        private final String value;

        public MappedCustomFieldValue(String value, String parentKey) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
