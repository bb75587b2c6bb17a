// Stand-in for Jira's FieldConfigSchemeClauseContextUtil: the clause context of a field config scheme.
package com.atlassian.jira.jql.context;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.Set;

public class FieldConfigSchemeClauseContextUtil {

    /** The scheme's projects with every issue type; a scheme with a global context (or none) gives the global context. */
    public ClauseContext getContextForConfigScheme(ApplicationUser searcher, FieldConfigScheme scheme) {
        Set<ProjectIssueTypeContext> contexts = new HashSet<>();
        if (scheme.getContexts() != null) {
            for (JiraContextNode node : scheme.getContexts()) {
                if (node.getProjectObject() == null) return ClauseContextImpl.createGlobalClauseContext();
                contexts.add(new ProjectIssueTypeContext(node.getProjectObject().getId(), null));
            }
        }
        return contexts.isEmpty() ? ClauseContextImpl.createGlobalClauseContext() : new ClauseContextImpl(contexts);
    }
}
