// Stand-in for Jira's CustomFieldOptionMapper: old option ids a project import needs, and the new ids they map to.
package com.atlassian.jira.imports.project.mapper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CustomFieldOptionMapper {
    private final Set<String> required = new LinkedHashSet<>();
    private final Map<String, String> mapped = new HashMap<>();

    public void flagValueAsRequired(String oldId) {
        required.add(oldId);
    }

    public Set<String> getRequiredOldIds() {
        return required;
    }

    public void mapValue(String oldId, String newId) {
        mapped.put(oldId, newId);
    }

    /** Null when the old id is not mapped. */
    public String getMappedId(String oldId) {
        return mapped.get(oldId);
    }
}
