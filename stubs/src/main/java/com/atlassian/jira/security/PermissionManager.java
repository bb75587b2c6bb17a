// Stand-in for Jira's PermissionManager: project permissions of users.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface PermissionManager {
    Collection<Project> getProjects(ProjectPermissionKey permission, ApplicationUser user);
}
