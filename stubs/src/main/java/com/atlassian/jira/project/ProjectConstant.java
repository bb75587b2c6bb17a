// Stand-in for Jira's ProjectConstant: a version or component of a project.
package com.atlassian.jira.project;

public interface ProjectConstant {
    Long getId();

    String getName();
}
