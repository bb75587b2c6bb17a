// Stand-in for Jira's FieldExportPartsBuilder: builds FieldExportParts.
package com.atlassian.jira.issue.export;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FieldExportPartsBuilder {
    private FieldExportPartsBuilder() {
    }

    /**
     * Id and name are ignored, unlike Jira, which keeps both.
     */
    public static FieldExportParts buildSinglePartRepresentation(String id, String name, Stream<String> values) {
        return new FieldExportParts(values.collect(Collectors.toList()));
    }
}
