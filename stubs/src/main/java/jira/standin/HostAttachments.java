// Stand-in for Jira's AttachmentManager: attachments (name and author) in memory; users' adds and removals send "Attachment" change items.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Either;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentError;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;

public class HostAttachments implements AttachmentManager {
    private final Map<Long, HostAttachment> attachments = new ConcurrentHashMap<>();
    private final HostIssues issues;
    private final HostComments comments;
    private final EventPublisher events;
    private final Users users;
    private long nextId = 10000;

    HostAttachments(HostIssues issues, HostComments comments, EventPublisher events, Users users) {
        this.issues = issues;
        this.comments = comments;
        this.events = events;
        this.users = users;
    }

    /** A user attaches a file: stored with an "Attachment" change item, sent as Issue Updated. */
    public Attachment attach(ApplicationUser user, Issue issue, String filename) {
        users.setCurrent((HostUser) user);
        Attachment a = add(issue, user, filename);
        issues.changed(user, issue, List.of(added(a)), EventType.ISSUE_UPDATED_ID, true);
        return a;
    }

    /** A user removes an attachment: an "Attachment" change item with the old id and name, sent as Issue Updated. */
    public void remove(ApplicationUser user, Long attachmentId) {
        users.setCurrent((HostUser) user);
        Attachment a = attachments.remove(attachmentId);
        if (a == null) return;
        GenericValue item = HostIssues.item("jira", "Attachment", String.valueOf(a.getId()), a.getFilename(), null, null);
        issues.changed(user, a.getIssue(), List.of(item), EventType.ISSUE_UPDATED_ID, true);
    }

    /** A user comments and attaches a file in one change: the comment event, then IssueChangedEvent with the comment and the change item. */
    public Attachment attachWithComment(ApplicationUser user, Issue issue, String filename, String body, Map<String, JSONObject> commentProperties) {
        Comment comment = comments.comment(user, issue, body, commentProperties);
        Attachment a = add(issue, user, filename);
        GenericValue item = added(a);
        issues.changed(user, issue, List.of(item), null, false);
        ChangeItemBean bean = new ChangeItemBean(item.getString("fieldtype"), item.getString("field"), null, null,
                item.getString("newvalue"), item.getString("newstring"));
        events.publish(new IssueChangedEvent(issues.getIssueObject(issue.getId()), user, comment, List.of(bean)));
        return a;
    }

    private static GenericValue added(Attachment a) {
        return HostIssues.item("jira", "Attachment", null, null, String.valueOf(a.getId()), a.getFilename());
    }

    /** The issue's attachments, oldest first. */
    public List<Attachment> attachments(Long issueId) {
        return attachments.values().stream().filter(a -> a.getIssue().getId().equals(issueId))
                .sorted((x, y) -> Long.compare(x.getId(), y.getId())).collect(Collectors.toList());
    }

    private synchronized Attachment add(Issue issue, ApplicationUser author, String filename) {
        HostAttachment a = new HostAttachment(nextId++, issue, author, filename);
        attachments.put(a.id, a);
        return a;
    }

    @Override
    public Attachment getAttachment(Long id) {
        return attachments.get(id);
    }

    @Override
    public Either<AttachmentError, Attachment> copyAttachment(Attachment attachment, ApplicationUser author, String newIssueKey) {
        Issue target = issues.getIssueObject(newIssueKey);
        if (target == null) return Either.left(new AttachmentError("No issue " + newIssueKey));
        // The copy carries only the file name, since attachments here hold no file content, unlike
        // Jira, which copies the stored file to the target issue.
        return Either.right(add(target, author, attachment.getFilename()));
    }

    @Override
    public void deleteAttachment(Attachment attachment) {
        attachments.remove(attachment.getId());
    }

    static class HostAttachment implements Attachment {
        final long id;
        final Issue issue;
        final ApplicationUser author;
        final String filename;

        HostAttachment(long id, Issue issue, ApplicationUser author, String filename) {
            this.id = id;
            this.issue = issue;
            this.author = author;
            this.filename = filename;
        }

        @Override public Long getId() { return id; }
        @Override public Issue getIssue() { return issue; }
        @Override public String getFilename() { return filename; }
        @Override public String getAuthorKey() { return author == null ? null : author.getKey(); }
        @Override public ApplicationUser getAuthorObject() { return author; }
    }
}
