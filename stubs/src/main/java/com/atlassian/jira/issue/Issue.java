// Stand-in for Jira's Issue: read access to an issue's system fields, custom field values and relations.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue extends IssueContext {
    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    String getIssueTypeId();

    String getSummary();

    String getDescription();

    String getEnvironment();

    String getAssigneeId();

    ApplicationUser getAssignee();

    String getReporterId();

    ApplicationUser getReporter();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Collection<ProjectComponent> getComponents();

    Long getSecurityLevelId();

    Priority getPriority();

    /**
     * Typed as IssueConstant in this stub; Jira's Issue returns Status, a subtype with more
     * methods.
     */
    IssueConstant getStatus();

    IssueConstant getResolution();

    Timestamp getDueDate();

    Set<Label> getLabels();

    Object getCustomFieldValue(CustomField customField);

    boolean isSubTask();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();
}
