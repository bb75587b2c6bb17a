// Stand-in for Jira's ActionParams: the request parameters of a form.
package com.atlassian.jira.issue.transport;

public interface ActionParams {
    boolean containsKey(String key);

    String[] getValuesForKey(String key);
}
