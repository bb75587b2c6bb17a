// Stand-in for SAL's UserProfile: a user's full name and picture.
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    String getFullName();

    URI getProfilePictureUri(int width, int height);
}
