// Stand-in for Jira's CommentPropertyService: reads the properties stored on a comment.
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface CommentPropertyService {
    List<EntityProperty> getProperties(ApplicationUser user, Long commentId);
}
