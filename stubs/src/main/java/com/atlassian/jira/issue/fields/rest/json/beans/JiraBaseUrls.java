// Stand-in for Jira's JiraBaseUrls: the host's base URL.
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    String baseUrl();
}
