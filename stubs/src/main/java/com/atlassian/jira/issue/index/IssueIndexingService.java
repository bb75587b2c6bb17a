// Stand-in for Jira's IssueIndexingService: re-indexes issues for search.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexingService {
    void reIndex(Issue issue);
}
