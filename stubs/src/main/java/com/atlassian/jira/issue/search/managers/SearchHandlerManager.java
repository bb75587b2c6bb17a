// Stand-in for Jira's SearchHandlerManager: the fields a JQL clause name stands for.
package com.atlassian.jira.issue.search.managers;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface SearchHandlerManager {
    Collection<String> getFieldIds(ApplicationUser searcher, String jqlClauseName);
}
