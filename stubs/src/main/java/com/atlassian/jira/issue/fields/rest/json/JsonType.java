// Stand-in for Jira's JsonType: the JSON schema of a field's value.
package com.atlassian.jira.issue.fields.rest.json;

/**
 * Keeps type, items, custom and customId; Jira's JsonType also has system.
 */
public class JsonType {
    private final String type;
    private final String items;
    private final String custom;
    private final Long customId;

    public JsonType(String type, String items, String custom, Long customId) {
        this.type = type;
        this.items = items;
        this.custom = custom;
        this.customId = customId;
    }

    public String getType() {
        return type;
    }

    public String getItems() {
        return items;
    }

    public String getCustom() {
        return custom;
    }

    public Long getCustomId() {
        return customId;
    }
}
