// Stand-in for Jira's MutableComment: a comment whose body can be changed before CommentManager.update stores it.
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment {
    void setBody(String body);
}
