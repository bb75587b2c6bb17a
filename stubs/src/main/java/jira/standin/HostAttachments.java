// Stand-in for Jira's AttachmentManager: attachments (name and author) kept in memory by issue.
package jira.standin;

import com.atlassian.fugue.Either;
import com.atlassian.jira.issue.AttachmentError;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostAttachments implements AttachmentManager {
    private final Map<Long, HostAttachment> attachments = new ConcurrentHashMap<>();
    private final HostIssues issues;
    private long nextId = 10000;

    HostAttachments(HostIssues issues) {
        this.issues = issues;
    }

    /** Adds an attachment to the issue (the host's own action for a user's upload). */
    public synchronized Attachment add(Issue issue, ApplicationUser author, String filename) {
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
