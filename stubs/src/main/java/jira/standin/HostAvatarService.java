// Stand-in for Jira's AvatarService: the host keeps no avatars.
package jira.standin;

import com.atlassian.jira.avatar.AvatarService;

public class HostAvatarService implements AvatarService {
}
