// Stand-in for Jira's MutableIssue: an issue whose fields can be set before IssueManager.updateIssue stores them.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;

public interface MutableIssue extends Issue {
    void setSummary(String summary);

    void setDescription(String description);

    void setEnvironment(String environment);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);

    void setFixVersions(Collection<Version> versions);

    void setAffectedVersions(Collection<Version> versions);

    void setComponent(Collection<ProjectComponent> components);

    void setDueDate(Timestamp dueDate);

    void setSecurityLevelId(Long securityLevelId);

    void setPriority(Priority priority);

    void setCustomFieldValue(CustomField customField, Object value);
}
