// Stand-in for Jira's CommentManager and the comment property store: comments in memory, their JSON properties by key; users' comment actions.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class HostComments implements CommentManager, JsonEntityPropertyManager, CommentPropertyService {
    private static final String COMMENT_PROPERTY = "CommentProperty"; // the entity name of comments' properties
    private final Map<Long, HostComment> comments = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();
    private final EventPublisher events;
    private final Users users;
    private long nextId = 10000;

    HostComments(EventPublisher events, Users users) {
        this.events = events;
        this.users = users;
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId,
                          Date created, Map<String, JSONObject> commentProperties, boolean dispatchEvent) {
        HostComment comment;
        synchronized (this) {
            comment = new HostComment(nextId++, issue, author, body, groupLevel, roleLevelId, created);
        }
        comments.put(comment.id, comment);
        if (commentProperties != null) {
            commentProperties.forEach((key, json) -> put(author, COMMENT_PROPERTY, comment.id, key, json.toString(), null, false));
        }
        if (dispatchEvent) publish(comment, author, EventType.ISSUE_COMMENTED_ID);
        return comment;
    }

    /** A user comments on an issue (the comment event is sent). */
    public Comment comment(ApplicationUser user, Issue issue, String body, Map<String, JSONObject> commentProperties) {
        users.setCurrent((HostUser) user);
        return create(issue, user, body, null, null, new Date(), commentProperties, true);
    }

    /** A user edits a comment's body (the comment edited event is sent). */
    public void edit(ApplicationUser user, Long commentId, String body) {
        users.setCurrent((HostUser) user);
        MutableComment comment = getMutableComment(commentId);
        comment.setBody(body);
        update(comment, true);
    }

    /** The issue's comments, oldest first. */
    public List<Comment> comments(Long issueId) {
        return comments.values().stream().filter(c -> c.issue.getId().equals(issueId))
                .sorted((a, b) -> Long.compare(a.id, b.id)).collect(Collectors.toList());
    }

    @Override
    public MutableComment getMutableComment(Long commentId) {
        HostComment comment = comments.get(commentId);
        return comment == null ? null : comment.copy();
    }

    @Override
    public void update(Comment comment, boolean dispatchEvent) {
        HostComment stored = ((HostComment) comment).copy();
        if (users.current() != null) stored.updateAuthor = users.current();
        comments.put(stored.id, stored);
        if (dispatchEvent) publish(stored, stored.updateAuthor, EventType.ISSUE_COMMENT_EDITED_ID);
    }

    private void publish(Comment comment, ApplicationUser user, Long type) {
        events.publish(new IssueEvent(comment.getIssue(), user, comment, null, null, new HashMap<>(), type));
    }

    @Override
    public void put(ApplicationUser user, String entityName, Long entityId, String key, String json,
                    BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent) {
        // The event function and the dispatch flag are ignored, so storing a property never
        // publishes an event in this stub, unlike Jira, which sends the event built by the event
        // function when dispatchEvent is true.
        properties.computeIfAbsent(entityName + ":" + entityId, k -> new LinkedHashMap<>()).put(key, json);
    }

    @Override
    public List<EntityProperty> getProperties(ApplicationUser user, Long commentId) {
        List<EntityProperty> out = new ArrayList<>();
        properties.getOrDefault(COMMENT_PROPERTY + ":" + commentId, Map.of()).forEach((key, json) ->
                out.add(new EntityProperty() {
                    @Override
                    public String getKey() {
                        return key;
                    }

                    @Override
                    public String getValue() {
                        return json;
                    }
                }));
        return out;
    }

    /** A comment on an issue. */
    static class HostComment implements MutableComment {
        final long id;
        final Issue issue;
        final ApplicationUser author;
        ApplicationUser updateAuthor;
        String body;
        final String groupLevel;
        final Long roleLevelId;
        final Date created;

        HostComment(long id, Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created) {
            this.id = id;
            this.issue = issue;
            this.author = author;
            this.updateAuthor = author;
            this.body = body;
            this.groupLevel = groupLevel;
            this.roleLevelId = roleLevelId;
            this.created = created != null ? created : new Date();
        }

        HostComment copy() {
            HostComment c = new HostComment(id, issue, author, body, groupLevel, roleLevelId, created);
            c.updateAuthor = updateAuthor;
            return c;
        }

        @Override public Long getId() { return id; }
        @Override public Issue getIssue() { return issue; }
        @Override public String getBody() { return body; }
        @Override public void setBody(String body) { this.body = body; }
        @Override public ApplicationUser getAuthorApplicationUser() { return author; }
        @Override public ApplicationUser getUpdateAuthorApplicationUser() { return updateAuthor; }
        @Override public String getGroupLevel() { return groupLevel; }
        @Override public Long getRoleLevelId() { return roleLevelId; }
        @Override public Date getCreated() { return created; }
    }
}
