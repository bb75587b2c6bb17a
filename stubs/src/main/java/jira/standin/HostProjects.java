// Stand-in for Jira's ProjectManager: the data file's projects.
package jira.standin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;

public class HostProjects implements ProjectManager {
    private final List<HostProject> projects = new ArrayList<>();

    HostProjects(DataFile data) {
        for (DataFile.Project p : data.projects) projects.add(new HostProject(p));
    }

    @Override
    public Project getProjectObj(Long id) {
        return projects.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectObjByName(String name) {
        return projects.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectObjByKeyIgnoreCase(String key) {
        return projects.stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<>(projects);
    }
}
