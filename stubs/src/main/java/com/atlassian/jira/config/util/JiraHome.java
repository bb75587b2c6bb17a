// Stand-in for Jira's JiraHome: the host's home directory.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getImportDirectory();
}
