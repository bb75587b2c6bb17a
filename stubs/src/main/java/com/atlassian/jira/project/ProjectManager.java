// Stand-in for Jira's ProjectManager: the project store's interface.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByName(String name);

    Project getProjectObjByKeyIgnoreCase(String key);

    List<Project> getProjectObjects();
}
