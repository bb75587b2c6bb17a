// Stand-in for Jira's JiraHelper: handed to web fragment conditions; the plugins' conditions read nothing from it.
package com.atlassian.jira.plugin.webfragment.model;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {
    public JiraHelper(HttpServletRequest request) {
    }
}
