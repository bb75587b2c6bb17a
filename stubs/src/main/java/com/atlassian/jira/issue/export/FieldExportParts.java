// Stand-in for Jira's FieldExportParts: a field's value in an issue export, as one part of text values.
package com.atlassian.jira.issue.export;

import java.util.List;

public class FieldExportParts {
    private final String id;
    private final String name;
    private final List<String> values;

    public FieldExportParts(String id, String name, List<String> values) {
        this.id = id;
        this.name = name;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
