// The data file's users with passwords and admin marks, the current user of each thread (SAL's and Jira's user managers).
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Users implements UserManager, com.atlassian.jira.user.util.UserManager, JiraAuthenticationContext {
    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final ThreadLocal<HostUser> current = new ThreadLocal<>();

    Users(DataFile data) {
        for (DataFile.User u : data.users) {
            users.put(u.name, new HostUser(u.name, u.fullName, u.admin));
            passwords.put(u.name, u.password);
        }
    }

    /** The user by name or key (the same here), or null. */
    public HostUser get(String name) {
        return name == null ? null : users.get(name);
    }

    HostUser check(String name, String password) {
        return password.equals(passwords.get(name)) ? users.get(name) : null;
    }

    public HostUser current() {
        return current.get();
    }

    /** Makes the user current for this thread (null: anonymous), as a request or a host action does. */
    public void setCurrent(HostUser user) {
        if (user == null) current.remove(); else current.set(user);
    }

    @Override
    public String getRemoteUsername(HttpServletRequest request) {
        HostUser user = current();
        return user == null ? null : user.getUsername();
    }

    @Override
    public boolean isAdmin(String username) {
        HostUser user = get(username);
        return user != null && user.admin;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return get(username);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return get(userName);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return current();
    }
}
