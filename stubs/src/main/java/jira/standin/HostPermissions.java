// Stand-in for Jira's PermissionManager and GlobalPermissionManager: every user browses every project; admins administer.
package jira.standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class HostPermissions implements PermissionManager, GlobalPermissionManager {
    private final Users users;
    private final ProjectManager projects;

    HostPermissions(Users users, ProjectManager projects) {
        this.users = users;
        this.projects = projects;
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey permission, ApplicationUser user) {
        return projects.getProjectObjects();
    }

    /** ADMINISTER for the data file's admins; no other global permission is kept. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        return user != null && GlobalPermissionKey.ADMINISTER.getKey().equals(permission.getKey())
                && users.isAdmin(user.getUsername());
    }
}
