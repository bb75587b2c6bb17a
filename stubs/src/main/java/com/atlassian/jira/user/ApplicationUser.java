// Stand-in for Jira's ApplicationUser: a user with a key and a user name.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getUsername();
}
