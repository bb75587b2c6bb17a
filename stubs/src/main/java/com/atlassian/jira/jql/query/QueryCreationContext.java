// Stand-in for Jira's QueryCreationContext: who a query is built for.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContext {
    private final ApplicationUser applicationUser;

    public QueryCreationContext(ApplicationUser applicationUser) {
        this.applicationUser = applicationUser;
    }

    public ApplicationUser getApplicationUser() {
        return applicationUser;
    }
}
