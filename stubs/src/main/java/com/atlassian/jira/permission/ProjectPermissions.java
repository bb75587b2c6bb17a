// Stand-in for Jira's ProjectPermissions: the project permission keys.
package com.atlassian.jira.permission;

public final class ProjectPermissions {
    public static final ProjectPermissionKey BROWSE_PROJECTS = new ProjectPermissionKey();

    private ProjectPermissions() {
    }
}
