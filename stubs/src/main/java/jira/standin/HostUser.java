// A user of the host (from the data file): Jira's ApplicationUser and SAL's UserProfile in one.
package jira.standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserProfile;

import java.net.URI;

public class HostUser implements ApplicationUser, UserProfile {
    private final String name;
    private final String fullName;
    final boolean admin;

    HostUser(String name, String fullName, boolean admin) {
        this.name = name;
        this.fullName = fullName != null ? fullName : name;
        this.admin = admin;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    /** The host keeps no avatars: no picture. */
    @Override
    public URI getProfilePictureUri(int width, int height) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostUser && ((HostUser) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
