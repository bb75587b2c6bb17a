// Stand-in for Jira's CustomFieldExportContext: the custom field being exported.
package com.atlassian.jira.issue.export.customfield;

import com.atlassian.jira.issue.fields.CustomField;

public class CustomFieldExportContext {
    private final CustomField customField;

    public CustomFieldExportContext(CustomField customField) {
        this.customField = customField;
    }

    public CustomField getCustomField() {
        return customField;
    }
}
