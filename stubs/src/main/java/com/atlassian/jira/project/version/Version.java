// Stand-in for Jira's Version: a version of a project.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.ProjectConstant;

public interface Version extends ProjectConstant {
}
