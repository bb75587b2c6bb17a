// Stand-in for Jira's JsonTypeBuilder: JSON schemas of custom field values.
package com.atlassian.jira.issue.fields.rest.json;

public final class JsonTypeBuilder {
    private JsonTypeBuilder() {
    }

    /** An array of items of the given type, for the custom field type key and field id. */
    public static JsonType customArray(String items, String custom, Long customId) {
        return new JsonType("array", items, custom, customId);
    }
}
