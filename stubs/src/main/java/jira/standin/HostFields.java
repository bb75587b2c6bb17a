// Stand-in for Jira's FieldManager and CustomFieldManager: the system fields and the data file's custom fields.
package jira.standin;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostFields implements FieldManager, CustomFieldManager {
    /**
     * Only these nineteen system fields exist here, so getField gives null for others that Jira's
     * field manager knows, such as created, updated, votes and time tracking.
     */
    private static final String[][] SYSTEM = {{"summary", "Summary"}, {"description", "Description"},
            {"environment", "Environment"}, {"assignee", "Assignee"}, {"reporter", "Reporter"},
            {"attachment", "Attachment"}, {"comment", "Comment"}, {"fixVersions", "Fix Version/s"},
            {"versions", "Affects Version/s"}, {"components", "Component/s"}, {"security", "Security Level"},
            {"duedate", "Due Date"}, {"priority", "Priority"}, {"issuetype", "Issue Type"}, {"project", "Project"},
            {"status", "Status"}, {"resolution", "Resolution"}, {"labels", "Labels"}, {"issuekey", "Key"}};
    private final Map<String, Field> system = new LinkedHashMap<>();
    private final Map<String, HostCustomField> custom = new LinkedHashMap<>();

    HostFields(DataFile data) {
        for (String[] f : SYSTEM) system.put(f[0], new SystemField(f[0], f[1]));
        for (DataFile.CustomField f : data.customFields) {
            HostCustomField field = new HostCustomField(f);
            custom.put(field.getId(), field);
        }
    }

    /** Makes the plugin's type object the type of every custom field of its key. */
    void setType(CustomFieldType<?, ?> type) {
        for (HostCustomField f : custom.values()) {
            if (f.type.getKey().equals(type.getKey())) f.type = type;
        }
    }

    @Override
    public Field getField(String id) {
        return isCustomFieldId(id) ? custom.get(id) : system.get(id);
    }

    @Override
    public boolean isCustomFieldId(String id) {
        return id != null && id.startsWith("customfield_");
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        return custom.get(id);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(custom.values());
    }

    /** The custom field a JQL clause name (cf[N] or its name, without case) stands for, or null. */
    CustomField byClauseName(String clauseName) {
        return custom.values().stream().filter(f -> f.getClauseNames().contains(clauseName)).findFirst().orElse(null);
    }

    /** A system field: its id and display name. */
    static class SystemField implements Field {
        private final String id;
        private final String name;

        SystemField(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
