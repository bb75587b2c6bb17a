// Stand-in for Jira's IssueLinkType: a link type with its outward and inward descriptions.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();

    String getName();

    String getOutward();

    String getInward();
}
