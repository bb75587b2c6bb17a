// Stand-in for Jira's AvatarService: handed to templates; the host draws no avatars.
package com.atlassian.jira.avatar;

public interface AvatarService {
}
