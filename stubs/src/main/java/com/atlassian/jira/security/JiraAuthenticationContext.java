// Stand-in for Jira's JiraAuthenticationContext: the user of the current request or thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    /** The host speaks English only. */
    default Locale getLocale() {
        return Locale.ENGLISH;
    }
}
