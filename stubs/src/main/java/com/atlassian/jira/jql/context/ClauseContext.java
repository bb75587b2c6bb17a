// Stand-in for Jira's ClauseContext: the projects and issue types a clause applies to.
package com.atlassian.jira.jql.context;

import java.util.Set;

public interface ClauseContext {
    Set<ProjectIssueTypeContext> getContexts();
}
