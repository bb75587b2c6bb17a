// A project from the data file, with its versions and components.
package jira.standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostProject implements Project {
    private final long id;
    private final String key;
    private final String name;
    final List<Version> versions = new ArrayList<>();
    final List<ProjectComponent> components = new ArrayList<>();

    HostProject(DataFile.Project p) {
        id = p.id;
        key = p.key;
        name = p.name;
        for (DataFile.Named v : p.versions) versions.add(new HostVersion(v.id, v.name));
        for (DataFile.Named c : p.components) components.add(new HostComponent(c.id, c.name));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<ProjectComponent> getProjectComponents() {
        return new ArrayList<>(components);
    }

    @Override
    public Collection<Version> getVersions() {
        return new ArrayList<>(versions);
    }

    /** A version or component of a project: equal by kind and id. */
    abstract static class Constant implements ProjectConstant {
        private final long id;
        private final String name;

        Constant(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && ((Constant) o).id == id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class HostVersion extends Constant implements Version {
        HostVersion(long id, String name) {
            super(id, name);
        }
    }

    static class HostComponent extends Constant implements ProjectComponent {
        HostComponent(long id, String name) {
            super(id, name);
        }
    }
}
