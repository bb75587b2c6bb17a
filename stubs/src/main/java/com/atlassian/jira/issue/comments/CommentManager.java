// Stand-in for Jira's CommentManager: the comment store's interface.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * Declares only three of the many methods that Jira's CommentManager has.
 */
public interface CommentManager {
    Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created,
                   Map<String, JSONObject> commentProperties, boolean dispatchEvent);

    MutableComment getMutableComment(Long commentId);

    void update(Comment comment, boolean dispatchEvent);
}
