// Stand-in for Jira's Avatar: the avatar sizes.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL
    }
}
