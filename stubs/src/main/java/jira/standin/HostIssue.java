// An issue kept by the host: its system fields and custom field values; copies are edited and stored back.
package jira.standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one issue's fields directly in memory; the store hands out copies, so setters change only
 * the copy until HostIssues.updateIssue stores it, and equality and hash go by id alone.
 */
public class HostIssue implements MutableIssue {
    private final HostIssues store;
    final long id;
    final String key;
    final Project project;
    final String issueTypeId;
    final Long parentId;
    String summary, description, environment;
    ApplicationUser assignee, reporter;
    Collection<Version> fixVersions = new ArrayList<>(), affectedVersions = new ArrayList<>();
    Collection<ProjectComponent> components = new ArrayList<>();
    Long securityLevelId;
    Priority priority;
    IssueConstant status, resolution;
    Timestamp dueDate;
    Set<Label> labels = new LinkedHashSet<>();
    Map<String, Object> customFieldValues = new HashMap<>();

    HostIssue(HostIssues store, long id, String key, Project project, String issueTypeId, Long parentId) {
        this.store = store;
        this.id = id;
        this.key = key;
        this.project = project;
        this.issueTypeId = issueTypeId;
        this.parentId = parentId;
    }

    /** A copy to edit; the store keeps its own until the copy is stored with IssueManager.updateIssue. */
    HostIssue copy() {
        HostIssue c = new HostIssue(store, id, key, project, issueTypeId, parentId);
        c.summary = summary;
        c.description = description;
        c.environment = environment;
        c.assignee = assignee;
        c.reporter = reporter;
        c.fixVersions = new ArrayList<>(fixVersions);
        c.affectedVersions = new ArrayList<>(affectedVersions);
        c.components = new ArrayList<>(components);
        c.securityLevelId = securityLevelId;
        c.priority = priority;
        c.status = status;
        c.resolution = resolution;
        c.dueDate = dueDate;
        c.labels = new LinkedHashSet<>(labels);
        c.customFieldValues = new HashMap<>(customFieldValues);
        return c;
    }

    @Override public Long getId() { return id; }
    @Override public String getKey() { return key; }
    @Override public Long getProjectId() { return project.getId(); }
    @Override public Project getProjectObject() { return project; }
    @Override public String getIssueTypeId() { return issueTypeId; }
    @Override public String getSummary() { return summary; }
    @Override public String getDescription() { return description; }
    @Override public String getEnvironment() { return environment; }
    @Override public String getAssigneeId() { return assignee == null ? null : assignee.getKey(); }
    @Override public ApplicationUser getAssignee() { return assignee; }
    @Override public String getReporterId() { return reporter == null ? null : reporter.getKey(); }
    @Override public ApplicationUser getReporter() { return reporter; }
    /**
     * Each collection getter returns a new list or set, so changing the result does not change the
     * issue.
     */
    @Override public Collection<Version> getFixVersions() { return new ArrayList<>(fixVersions); }
    @Override public Collection<Version> getAffectedVersions() { return new ArrayList<>(affectedVersions); }
    @Override public Collection<ProjectComponent> getComponents() { return new ArrayList<>(components); }
    @Override public Long getSecurityLevelId() { return securityLevelId; }
    @Override public Priority getPriority() { return priority; }
    @Override public IssueConstant getStatus() { return status; }
    @Override public IssueConstant getResolution() { return resolution; }
    @Override public Timestamp getDueDate() { return dueDate; }
    @Override public Set<Label> getLabels() { return new LinkedHashSet<>(labels); }
    /** A value set on this copy; otherwise, for a plugin's type, the stored values read through the type. */
    @Override
    public Object getCustomFieldValue(CustomField field) {
        // Without a HostCustomField's stored type, only a value set on this copy is returned, else
        // null; nothing is read from a store.
        var type = field instanceof HostCustomField ? ((HostCustomField) field).storedType() : null;
        if (type == null || customFieldValues.containsKey(field.getId())) return customFieldValues.get(field.getId());
        return type.getValueFromIssue(field, this);
    }
    @Override public boolean isSubTask() { return parentId != null; }
    @Override public Issue getParentObject() { return parentId == null ? null : store.getIssueObject(parentId); }
    @Override public Collection<Issue> getSubTaskObjects() { return store.subTasks(id); }

    @Override public void setSummary(String summary) { this.summary = summary; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public void setEnvironment(String environment) { this.environment = environment; }
    @Override public void setAssignee(ApplicationUser assignee) { this.assignee = assignee; }
    @Override public void setReporter(ApplicationUser reporter) { this.reporter = reporter; }
    @Override public void setFixVersions(Collection<Version> versions) { fixVersions = list(versions); }
    @Override public void setAffectedVersions(Collection<Version> versions) { affectedVersions = list(versions); }
    @Override public void setComponent(Collection<ProjectComponent> components) { this.components = list(components); }
    @Override public void setDueDate(Timestamp dueDate) { this.dueDate = dueDate; }
    @Override public void setSecurityLevelId(Long securityLevelId) { this.securityLevelId = securityLevelId; }
    @Override public void setPriority(Priority priority) { this.priority = priority; }
    @Override public void setCustomFieldValue(CustomField field, Object value) { customFieldValues.put(field.getId(), value); }

    private static <T> Collection<T> list(Collection<T> values) {
        // A null collection is kept as an empty list.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && ((Issue) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return key;
    }
}
