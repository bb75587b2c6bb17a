// Stand-in for SAL's UserManager: the user of a request, admin check and user profiles.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The user name the request is authenticated as, or null. */
    String getRemoteUsername(HttpServletRequest request);

    boolean isAdmin(String username);

    UserProfile getUserProfile(String username);
}
