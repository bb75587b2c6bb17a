// Stand-in for Jira's IssueLink: a typed link from a source issue to a destination issue.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public interface IssueLink {
    Long getLinkTypeId();

    Issue getSourceObject();

    Issue getDestinationObject();
}
