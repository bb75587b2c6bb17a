/*
 * Tests one issue field against one stored value and reports whether the issue passes. Five system
 * fields are read directly from the issue, and any other field is read as a custom field by id;
 * the resulting text is compared by the chosen condition, and the result is flipped when the
 * condition is inverted. ALLOWED_CONDITIONS also maps each condition code to a message key for
 * display, and getInputName builds a form input name from all four settings.
 */
package ru.teltenia.jira.fsync.models;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.teltenia.jira.fsync.entities.FilterCondition;

public class FilterConditionModel {
    /**
     * A field outside this list is treated as a custom field id, both for its display name and in
     * checkIssue.
     */
    public static final List<String> ALLOWED_FIELDS = new ArrayList<String>() {{
        add("summary");
        add("description");
        add("assignee");
        add("reporter");
        add("environment");
    }};

    /**
     * Condition codes handled by checkIssue, each paired with the text key returned by
     * getConditionNameKey; an unknown code gives null there.
     */
    public static final Map<String, String> ALLOWED_CONDITIONS = new HashMap<String, String>() {{
        put("startswith", "fsync.vm.field.condition-field.startswith");
        put("endswith", "fsync.vm.field.condition-field.endswith");
        put("equals", "fsync.vm.field.condition-field.equals");
        put("contains", "fsync.vm.field.condition-field.contains");
        put("in", "fsync.vm.field.condition-field.in");
    }};

    private final String field;
    /**
     * Filled on the first getFieldName call and reused after that.
     */
    private String fieldName;
    private final String condition;
    private final String value;
    private final boolean inverted;

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;

    public FilterConditionModel(FilterCondition filterCondition) {
        this(
            filterCondition.getField(),
            filterCondition.getCondition(),
            filterCondition.getValue(),
            filterCondition.getInverted()
        );
    }

    public FilterConditionModel(String field, String condition, String value, boolean inverted) {
        this.field = field;
        this.condition = condition;
        this.value = value;
        this.inverted = inverted;
        fieldManager = ComponentAccessor.getFieldManager();
        customFieldManager = ComponentAccessor.getCustomFieldManager();
    }

    public String getField() {
        return field;
    }

    public String getFieldName() {
        if (fieldName == null) {
            if (ALLOWED_FIELDS.contains(field)) {
                fieldName = fieldManager.getField(field).getName();
            } else {
                fieldName = customFieldManager.getCustomFieldObject(field).getName();
            }
        }
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    public String getCondition() {
        return condition;
    }

    public String getConditionNameKey() {
        return ALLOWED_CONDITIONS.get(condition);
    }

    public boolean isInverted() {
        return inverted;
    }

    public String getInputName() {
        // For example, field summary, condition equals, value abc and inverted set give
        // "condition-summary-equals-abc-1".
        return String.format("condition-%s-%s-%s-%s", field, condition, value, inverted ? 1 : 0);
    }

    /**
     * Assignee and reporter compare by user id, not display name. Custom field values compare by
     * their toString() text. A null condition or a missing custom field gives false. An inverted
     * condition passes when the comparison fails.
     */
    public boolean checkIssue(Issue issue) {
        String issueValue = "";
        boolean out = false;
        if (ALLOWED_FIELDS.contains(field)) {
            switch (field) {
                case "summary":
                    issueValue = issue.getSummary();
                    break;
                case "description":
                    issueValue = issue.getDescription();
                    break;
                case "assignee":
                    issueValue = issue.getAssigneeId();
                    break;
                case "reporter":
                    issueValue = issue.getReporterId();
                    break;
                case "environment":
                    issueValue = issue.getEnvironment();
                    break;
                default:
                    return false;
            }
            // unset system fields compare as empty text
            if (issueValue == null) {
                issueValue = "";
            }
        } else {
            CustomField cf = customFieldManager.getCustomFieldObject(field);
            if (cf == null) {
                return false;
            }
            Object issueRawValue = issue.getCustomFieldValue(cf);
            if (issueRawValue != null) {
                // A custom field with no value keeps the empty text, so e.g. equals "" passes for
                // it.
                issueValue = issueRawValue.toString();
            }
        }

        if (condition == null) {
            return false;
        }
        // An unknown condition code leaves out false, so such a condition passes only when
        // inverted.
        switch (condition) {
            case "startswith":
                out = issueValue.startsWith(value);
                break;
            case "endswith":
                out = issueValue.endsWith(value);
                break;
            case "equals":
                out = issueValue.equals(value);
                break;
            case "contains":
                out = issueValue.contains(value);
                break;
            case "in":
                // For example, the value "High, Low" splits into "High" and " Low"; each part is
                // trimmed before an exact compare, so "Low" matches while "low" does not.
                String[] parts = value.split(",");
                for (String val : parts) {
                    if (issueValue.equals(val.trim())) {
                        out = true;
                        break;
                    }
                }
                break;
        }
        // Inequality flips the result when inverted, e.g. a contains match (true) with inverted
        // true returns false.
        return out != inverted;
    }
}
