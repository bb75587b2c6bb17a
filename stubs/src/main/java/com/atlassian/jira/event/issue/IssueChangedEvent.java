// Stand-in for Jira's IssueChangedEvent: an issue change with its author, comment and change items.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Optional;

public class IssueChangedEvent {
    private final Issue issue;
    private final ApplicationUser author;
    private final Comment comment;
    private final Collection<ChangeItemBean> changeItems;

    public IssueChangedEvent(Issue issue, ApplicationUser author, Comment comment, Collection<ChangeItemBean> changeItems) {
        this.issue = issue;
        this.author = author;
        this.comment = comment;
        this.changeItems = changeItems;
    }

    public Issue getIssue() {
        return issue;
    }

    public Optional<ApplicationUser> getAuthor() {
        return Optional.ofNullable(author);
    }

    public Optional<Comment> getComment() {
        return Optional.ofNullable(comment);
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }
}
