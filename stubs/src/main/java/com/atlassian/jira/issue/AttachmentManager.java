// Stand-in for Jira's AttachmentManager: the attachment store's interface.
package com.atlassian.jira.issue;

import com.atlassian.fugue.Either;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;

public interface AttachmentManager {
    Attachment getAttachment(Long id);

    Either<AttachmentError, Attachment> copyAttachment(Attachment attachment, ApplicationUser author, String newIssueKey);

    void deleteAttachment(Attachment attachment) throws RemoveException;
}
