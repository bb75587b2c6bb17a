// Stand-in for Jira's Attachment: a file attached to an issue.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface Attachment {
    Long getId();

    Issue getIssue();

    String getFilename();

    String getAuthorKey();

    ApplicationUser getAuthorObject();
}
