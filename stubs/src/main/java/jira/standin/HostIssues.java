// Stand-in for Jira's IssueManager: issues kept in memory; an update stores a change group and dispatches IssueEvent.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;

public class HostIssues implements IssueManager {
    private final Map<Long, HostIssue> issues = new ConcurrentSkipListMap<>();
    private final HostFields fields;
    private final EventPublisher events;
    private long changeGroups = 10000;

    HostIssues(DataFile data, HostProjects projects, HostConstants constants, Users users, HostFields fields,
               EventPublisher events) {
        this.fields = fields;
        this.events = events;
        Map<String, Long> ids = new HashMap<>();
        for (DataFile.Issue i : data.issues) ids.put(i.key, i.id);
        for (DataFile.Issue i : data.issues) {
            HostProject project = (HostProject) projects.getProjectObjByKeyIgnoreCase(i.project);
            HostIssue issue = new HostIssue(this, i.id, i.key, project, i.type, i.parent == null ? null : ids.get(i.parent));
            issue.summary = i.summary;
            issue.description = i.description;
            issue.environment = i.environment;
            issue.reporter = users.get(i.reporter);
            issue.assignee = users.get(i.assignee);
            issue.status = constants.statuses.get(i.status);
            issue.priority = constants.priorities.get(i.priority);
            issue.resolution = constants.resolutions.get(i.resolution);
            issue.fixVersions = named(project.versions, i.fixVersions);
            issue.affectedVersions = named(project.versions, i.affectsVersions);
            issue.components = named(project.components, i.components);
            if (i.dueDate != null) issue.dueDate = Timestamp.valueOf(i.dueDate + " 00:00:00");
            for (String label : i.labels) issue.labels.add(new Label(label));
            issue.customFieldValues.putAll(i.customFields);
            issues.put(issue.id, issue);
        }
    }

    private static <T extends ProjectConstant> List<T> named(List<T> all, List<String> names) {
        return all.stream().filter(c -> names.contains(c.getName())).collect(Collectors.toList());
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        HostIssue issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    public MutableIssue getIssueObject(String key) {
        return issues.values().stream().filter(i -> i.key.equals(key)).findFirst().map(HostIssue::copy).orElse(null);
    }

    Collection<Issue> subTasks(long parentId) {
        return issues.values().stream().filter(i -> Objects.equals(i.parentId, parentId)).map(HostIssue::copy)
                .collect(Collectors.toList());
    }

    /** Stores the issue; the changed fields become a change group, and the event goes out if the option sends one. */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption option, boolean sendMail) {
        HostIssue edited = ((HostIssue) issue).copy();
        GenericValue changeGroup;
        synchronized (this) {
            HostIssue old = issues.get(edited.id);
            List<GenericValue> items = new ArrayList<>();
            change(items, "jira", "summary", old.summary, edited.summary, s -> s, s -> s);
            change(items, "jira", "description", old.description, edited.description, s -> s, s -> s);
            change(items, "jira", "environment", old.environment, edited.environment, s -> s, s -> s);
            change(items, "jira", "assignee", old.assignee, edited.assignee, ApplicationUser::getKey, ApplicationUser::getUsername);
            change(items, "jira", "reporter", old.reporter, edited.reporter, ApplicationUser::getKey, ApplicationUser::getUsername);
            change(items, "jira", "fixVersions", old.fixVersions, edited.fixVersions, HostIssues::ids, HostIssues::names);
            change(items, "jira", "versions", old.affectedVersions, edited.affectedVersions, HostIssues::ids, HostIssues::names);
            change(items, "jira", "components", old.components, edited.components, HostIssues::ids, HostIssues::names);
            change(items, "jira", "priority", old.priority, edited.priority, p -> p.getId(), p -> p.getName());
            change(items, "jira", "security", old.securityLevelId, edited.securityLevelId, String::valueOf, String::valueOf);
            change(items, "jira", "duedate", old.dueDate, edited.dueDate, String::valueOf, String::valueOf);
            for (CustomField field : fields.getCustomFieldObjects()) {
                change(items, "custom", field.getName(), old.customFieldValues.get(field.getId()),
                        edited.customFieldValues.get(field.getId()), String::valueOf, String::valueOf);
            }
            issues.put(edited.id, edited);
            Map<String, Object> group = new HashMap<>();
            group.put("id", changeGroups++);
            group.put("issue", edited.id);
            group.put("author", user == null ? null : user.getKey());
            group.put("created", new Timestamp(System.currentTimeMillis()));
            changeGroup = new GenericValue("ChangeGroup", group);
            changeGroup.setRelated("ChildChangeItem", items);
        }
        if (option != null && option.isEventBeingSent()) {
            Map<String, Object> params = new HashMap<>();
            params.put("sendMail", sendMail);
            events.publish(new IssueEvent(edited.copy(), user, null, null, changeGroup, params, option.getEventTypeId()));
        }
        return edited.copy();
    }

    private static <T> void change(List<GenericValue> items, String type, String field, T before, T after,
                                   Function<T, String> value, Function<T, String> string) {
        if (Objects.equals(before, after)) return;
        Map<String, Object> row = new HashMap<>();
        row.put("fieldtype", type);
        row.put("field", field);
        row.put("oldvalue", before == null ? null : value.apply(before));
        row.put("oldstring", before == null ? null : string.apply(before));
        row.put("newvalue", after == null ? null : value.apply(after));
        row.put("newstring", after == null ? null : string.apply(after));
        items.add(new GenericValue("ChangeItem", row));
    }

    private static String ids(Collection<? extends ProjectConstant> values) {
        return values.stream().map(v -> String.valueOf(v.getId())).collect(Collectors.joining(", "));
    }

    private static String names(Collection<? extends ProjectConstant> values) {
        return values.stream().map(ProjectConstant::getName).collect(Collectors.joining(", "));
    }
}
