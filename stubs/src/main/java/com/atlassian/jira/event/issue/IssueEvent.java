// Stand-in for Jira's IssueEvent: an event on an issue, with its user, comment, change group and event type id.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class IssueEvent {
    private final Issue issue;
    private final ApplicationUser user;
    private final Comment comment;
    private final GenericValue changeLog;
    private final Long eventTypeId;

    /**
     * The worklog and params arguments are ignored here and nothing returns them, unlike Jira's
     * IssueEvent, which keeps both for getWorklog and getParams.
     */
    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog,
                      Map<String, Object> params, Long eventTypeId) {
        this.issue = issue;
        this.user = user;
        this.comment = comment;
        this.changeLog = changeLog;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Comment getComment() {
        return comment;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
