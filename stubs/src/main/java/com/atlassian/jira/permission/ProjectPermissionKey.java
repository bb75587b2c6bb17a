// Stand-in for Jira's ProjectPermissionKey: a project permission by key.
package com.atlassian.jira.permission;

public final class ProjectPermissionKey {
    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
