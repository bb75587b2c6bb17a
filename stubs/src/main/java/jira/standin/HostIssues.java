// Stand-in for Jira's IssueManager: issues in memory; an update stores a change group and dispatches IssueEvent; users' create and edit.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;

/**
 * Keeps issues in a map sorted by id and gives callers copies; create, edit and updateIssue write
 * back under the object's lock, and updateIssue diffs old against edited fields into ChangeItem
 * rows, which changed files as a ChangeGroup before publishing IssueEvent outside the lock.
 */
public class HostIssues implements IssueManager {
    private final Map<Long, HostIssue> issues = new ConcurrentSkipListMap<>();
    private final Map<Long, List<GenericValue>> history = new HashMap<>();
    private final HostProjects projects;
    private final HostConstants constants;
    private final Users users;
    private final HostFields fields;
    private final EventPublisher events;
    private long nextChangeGroupId = 10000;

    HostIssues(DataFile data, HostProjects projects, HostConstants constants, Users users, HostFields fields,
               HostOptions options, EventPublisher events) {
        this.projects = projects;
        this.constants = constants;
        this.users = users;
        this.fields = fields;
        this.events = events;
        Map<String, Long> ids = new HashMap<>();
        // Keys are mapped to ids first, so a parent may appear after its sub-task in the data
        // file.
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
            // A due date string is taken as midnight, local time.
            if (i.dueDate != null) issue.dueDate = Timestamp.valueOf(i.dueDate + " 00:00:00");
            issue.securityLevelId = i.security;
            for (String label : i.labels) issue.labels.add(new Label(label));
            i.customFields.forEach((id, raw) -> issue.customFieldValues.put(id,
                    HostFieldTypes.fromData(fields.getCustomFieldObject(id), raw, issue, options, users, projects)));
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

    /** Every issue (copies), by id. */
    public List<Issue> all() {
        return issues.values().stream().map(HostIssue::copy).collect(Collectors.toList());
    }

    /** The change groups stored for the issue, oldest first; each with its ChildChangeItem rows. */
    public synchronized List<GenericValue> changeGroups(Long issueId) {
        return new ArrayList<>(history.getOrDefault(issueId, List.of()));
    }

    /** A user creates an issue (a sub-task when a parent key is given): stored, Issue Created sent, re-indexed. */
    public Issue create(ApplicationUser user, String projectKey, String issueTypeId, String summary, String parentKey) {
        users.setCurrent((HostUser) user);
        HostProject project = (HostProject) projects.getProjectObjByKeyIgnoreCase(projectKey);
        HostIssue issue;
        synchronized (this) {
            // A new id is the largest id plus one (10000 with no issues); the number is the
            // project's largest key suffix plus one, so keys ABC-3 and ABC-7 give ABC-8.
            long id = issues.keySet().stream().mapToLong(Long::longValue).max().orElse(9999) + 1;
            long number = 1 + issues.values().stream().filter(i -> i.project.equals(project))
                    .mapToLong(i -> Long.parseLong(i.key.substring(i.key.lastIndexOf('-') + 1))).max().orElse(0);
            issue = new HostIssue(this, id, project.getKey() + "-" + number, project, issueTypeId,
                    parentKey == null ? null : getIssueObject(parentKey).getId());
            issue.summary = summary;
            issue.reporter = user;
            // The first status in the constants map's order becomes the initial status; no
            // workflow is consulted.
            issue.status = constants.statuses.values().iterator().next();
            issues.put(id, issue);
        }
        defaults(issue);
        events.publish(new IssueEvent(issue.copy(), user, null, null, null, new HashMap<>(), EventType.ISSUE_CREATED_ID));
        Components.get(IssueIndexingService.class).reIndex(issue.copy());
        return issue.copy();
    }

    /** A user edits an issue: the change is applied to a copy, stored with Issue Updated (mail sent), and re-indexed. */
    public Issue edit(ApplicationUser user, String key, Consumer<MutableIssue> change) {
        users.setCurrent((HostUser) user);
        MutableIssue issue = getIssueObject(key);
        change.accept(issue);
        Issue stored = updateIssue(user, issue, EventDispatchOption.Factory.get(EventType.ISSUE_UPDATED_ID), true);
        Components.get(IssueIndexingService.class).reIndex(stored);
        return stored;
    }

    /**
     * A user edits custom fields of plugin types (field id to the input values, as an edit form posts them): each type
     * validates and converts its input, then the values are stored as by edit(user, key, change). Answers the errors;
     * with any, nothing is stored.
     */
    public ErrorCollection edit(ApplicationUser user, String key, Map<String, String[]> fieldParams) {
        users.setCurrent((HostUser) user);
        MutableIssue issue = getIssueObject(key);
        ErrorCollection errors = new SimpleErrorCollection();
        Map<CustomField, Object> values = new LinkedHashMap<>();
        fieldParams.forEach((id, input) -> {
            CustomField field = fields.getCustomFieldObject(id);
            AbstractMultiCFType<Object> type = ((HostCustomField) field).storedType();
            CustomFieldParams params = new CustomFieldParamsImpl(field, input == null ? null : Arrays.asList(input));
            type.validateFromParams(params, errors, field.getRelevantConfig(issue));
            // Errors collect across fields, so after one field fails no later field's value is
            // kept either.
            if (!errors.hasAnyErrors()) values.put(field, type.getValueFromCustomFieldParams(params));
        });
        if (!errors.hasAnyErrors()) edit(user, key, i -> values.forEach(i::setCustomFieldValue));
        return errors;
    }

    /** A new issue takes the default value of each plugin field's config for it. */
    private void defaults(HostIssue issue) {
        for (CustomField field : fields.getCustomFieldObjects()) {
            AbstractMultiCFType<Object> type = ((HostCustomField) field).storedType();
            FieldConfig config = type == null ? null : field.getRelevantConfig(issue);
            Collection<Object> value = config == null ? null : type.getDefaultValue(config);
            if (value != null) type.updateValue(field, issue, value);
        }
    }

    Collection<Issue> subTasks(long parentId) {
        return issues.values().stream().filter(i -> Objects.equals(i.parentId, parentId)).map(HostIssue::copy)
                .collect(Collectors.toList());
    }

    /** Stores the issue; the changed fields become a change group, and the event goes out if the option sends one. */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption option, boolean sendMail) {
        HostIssue edited = ((HostIssue) issue).copy();
        List<GenericValue> items = new ArrayList<>();
        synchronized (this) {
            HostIssue old = issues.get(edited.id);
            // Status, resolution and labels are stored with the copy but never give a change item.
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
                AbstractMultiCFType<Object> type = ((HostCustomField) field).storedType();
                if (type != null) store(items, type, field, old, edited);
                else change(items, "custom", field.getName(), old.customFieldValues.get(field.getId()),
                        edited.customFieldValues.get(field.getId()), HostIssues::ids, HostIssues::names);
            }
            issues.put(edited.id, edited);
        }
        // The change group and event are made after the lock is released.
        changed(user, edited, items, option == null ? null : option.getEventTypeId(), sendMail);
        return edited.copy();
    }

    /** A plugin type's value set on the edited copy is stored through the type; a change is logged with the type's texts. */
    @SuppressWarnings("unchecked")
    private static void store(List<GenericValue> items, AbstractMultiCFType<Object> type, CustomField field, HostIssue old, HostIssue edited) {
        // Only a value set on the edited copy is handled; removing it leaves the type's stored
        // value as what getCustomFieldValue reads.
        if (!edited.customFieldValues.containsKey(field.getId())) return;
        Collection<Object> before = type.getValueFromIssue(field, old);
        type.updateValue(field, edited, (Collection<Object>) edited.customFieldValues.remove(field.getId()));
        Collection<Object> after = type.getValueFromIssue(field, edited);
        if (type.valuesEqual(before, after)) return;
        items.add(item("custom", field.getName(), type.getChangelogValue(field, before), type.getChangelogString(field, before),
                type.getChangelogValue(field, after), type.getChangelogString(field, after)));
    }

    /** Stores the change items as a change group of the issue and, for an event type, dispatches IssueEvent with it. */
    void changed(ApplicationUser user, Issue issue, List<GenericValue> items, Long eventTypeId, boolean sendMail) {
        Map<String, Object> group = new HashMap<>();
        group.put("issue", issue.getId());
        group.put("author", user == null ? null : user.getKey());
        group.put("created", new Timestamp(System.currentTimeMillis()));
        GenericValue changeGroup;
        synchronized (this) {
            group.put("id", nextChangeGroupId++);
            changeGroup = new GenericValue("ChangeGroup", group);
            changeGroup.setRelated("ChildChangeItem", items);
            history.computeIfAbsent(issue.getId(), id -> new ArrayList<>()).add(changeGroup);
        }
        if (eventTypeId != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("sendMail", sendMail);
            // The event carries a fresh copy read from the store, not the passed issue.
            events.publish(new IssueEvent(getIssueObject(issue.getId()), user, null, null, changeGroup, params, eventTypeId));
        }
    }

    private static <T> void change(List<GenericValue> items, String type, String field, T before, T after,
                                   Function<T, String> value, Function<T, String> string) {
        // Equal values, including both null, add no row.
        if (Objects.equals(before, after)) return;
        items.add(item(type, field, before == null ? null : value.apply(before), before == null ? null : string.apply(before),
                after == null ? null : value.apply(after), after == null ? null : string.apply(after)));
    }

    /** One ChangeItem row: field type ("jira" or "custom"), field, old and new value and their display strings. */
    static GenericValue item(String type, String field, String oldValue, String oldString, String newValue, String newString) {
        Map<String, Object> row = new HashMap<>();
        row.put("fieldtype", type);
        row.put("field", field);
        row.put("oldvalue", oldValue);
        row.put("oldstring", oldString);
        row.put("newvalue", newValue);
        row.put("newstring", newString);
        return new GenericValue("ChangeItem", row);
    }

    /** Ids of a value (constants, options, users by key; others as text), joined with ", ". */
    private static String ids(Object value) {
        if (value instanceof Collection) return ((Collection<?>) value).stream().map(HostIssues::ids).collect(Collectors.joining(", "));
        if (value instanceof ProjectConstant) return String.valueOf(((ProjectConstant) value).getId());
        if (value instanceof IssueConstant) return ((IssueConstant) value).getId();
        if (value instanceof Option) return String.valueOf(((Option) value).getOptionId());
        if (value instanceof ApplicationUser) return ((ApplicationUser) value).getKey();
        return String.valueOf(value);
    }

    /** Display names of a value (constants by name, options by value, users by name), joined with ", ". */
    private static String names(Object value) {
        if (value instanceof Collection) return ((Collection<?>) value).stream().map(HostIssues::names).collect(Collectors.joining(", "));
        if (value instanceof ProjectConstant) return ((ProjectConstant) value).getName();
        if (value instanceof IssueConstant) return ((IssueConstant) value).getName();
        if (value instanceof Option) return ((Option) value).getValue();
        if (value instanceof ApplicationUser) return ((ApplicationUser) value).getUsername();
        return String.valueOf(value);
    }
}
