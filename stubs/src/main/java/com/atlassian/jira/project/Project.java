// Stand-in for Jira's Project: a project with its components and versions.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    Collection<ProjectComponent> getProjectComponents();

    Collection<Version> getVersions();
}
