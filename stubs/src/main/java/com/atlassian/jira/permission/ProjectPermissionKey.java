// Stand-in for Jira's ProjectPermissionKey: a project permission (the constants in ProjectPermissions).
package com.atlassian.jira.permission;

public final class ProjectPermissionKey {
}
