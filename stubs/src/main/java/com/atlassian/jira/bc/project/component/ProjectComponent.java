// Stand-in for Jira's ProjectComponent: a component of a project.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.project.ProjectConstant;

public interface ProjectComponent extends ProjectConstant {
}
