/*
 * Pairs a source field key with a destination field key and resolves each key's display name on
 * first request. Keys listed in ALLOWED_FIELDS are looked up as system fields through
 * FieldManager, and any other key is taken as a custom field id through CustomFieldManager.
 * Resolved names are stored in the non-final name fields, so later calls skip the lookup.
 */
package ru.teltenia.jira.fsync.models;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.ArrayList;
import java.util.List;

import ru.teltenia.jira.fsync.entities.FieldPairEntity;

public class FieldPairModel {
    private final String sourceKey;
    private String sourceName;
    private final String destinationKey;
    private String destinationName;

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;

    /**
     * System field ids that are looked up by name; the contains check is exact and case-sensitive,
     * so e.g. "Summary" would go to the custom field lookup instead.
     */
    public static final List<String> ALLOWED_FIELDS = new ArrayList<String>() {{
        add("summary");
        add("description");
        add("assignee");
        add("reporter");
        add("environment");
        add("attachment");
        add("comment");
        add("fixVersions");
        add("versions");
        add("components");
        add("security");
        add("duedate");
        add("priority");
    }};

    public FieldPairModel(String sourceKey, String destinationKey) {
        this.sourceKey = sourceKey;
        this.destinationKey = destinationKey;
        fieldManager = ComponentAccessor.getFieldManager();
        customFieldManager = ComponentAccessor.getCustomFieldManager();
    }

    public FieldPairModel(FieldPairEntity fieldPairEntity) {
        this(fieldPairEntity.getSourceField(), fieldPairEntity.getDestinationField());
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getSourceName() {
        // Lazy lookup: the first call stores the name, and later calls return the stored value.
        if (sourceName == null) {
            if (ALLOWED_FIELDS.contains(sourceKey)) {
                sourceName = fieldManager.getField(sourceKey).getName();
            } else {
                sourceName = customFieldManager.getCustomFieldObject(sourceKey).getName();
            }
        }
        return sourceName;
    }

    public String getDestinationKey() {
        return destinationKey;
    }

    public String getDestinationName() {
        // Same lazy lookup as getSourceName, applied to the destination key.
        if (destinationName == null) {
            if (ALLOWED_FIELDS.contains(destinationKey)) {
                destinationName = fieldManager.getField(destinationKey).getName();
            } else {
                destinationName = customFieldManager.getCustomFieldObject(destinationKey).getName();
            }
        }
        return destinationName;
    }
}
