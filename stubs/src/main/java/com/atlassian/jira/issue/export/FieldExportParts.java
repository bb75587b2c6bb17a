// Stand-in for Jira's FieldExportParts: a field's value in an issue export, as one part of text values.
package com.atlassian.jira.issue.export;

import java.util.List;

public class FieldExportParts {
    private final List<String> values;

    public FieldExportParts(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
