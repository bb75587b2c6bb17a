// Stand-in for Jira's IssueLinkManager: the issue link store's interface.
package com.atlassian.jira.issue.link;

import java.util.List;

public interface IssueLinkManager {
    List<IssueLink> getInwardLinks(Long issueId);

    List<IssueLink> getOutwardLinks(Long issueId);
}
