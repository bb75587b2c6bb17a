// Stand-in for Jira's UserUtils: static user lookup, through the host's Jira UserManager.
package com.atlassian.jira.user;

import com.atlassian.jira.user.util.UserManager;

import jira.standin.Components;

public class UserUtils {
    public static ApplicationUser getUser(String userName) {
        return Components.get(UserManager.class).getUserByName(userName);
    }
}
