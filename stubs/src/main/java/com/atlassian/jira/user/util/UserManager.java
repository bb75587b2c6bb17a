// Stand-in for Jira's own UserManager (not SAL's): users by name.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);
}
