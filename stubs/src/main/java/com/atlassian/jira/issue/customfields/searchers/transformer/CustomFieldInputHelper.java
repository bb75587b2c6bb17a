// Stand-in for Jira's CustomFieldInputHelper: the clause name to show a user for a custom field.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.user.ApplicationUser;

public interface CustomFieldInputHelper {
    /** The field's name when no other field or system clause takes it, otherwise the primary name (cf[id]). */
    String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName);
}
