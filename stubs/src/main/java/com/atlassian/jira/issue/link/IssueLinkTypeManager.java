// Stand-in for Jira's IssueLinkTypeManager: the link types.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypes();
}
