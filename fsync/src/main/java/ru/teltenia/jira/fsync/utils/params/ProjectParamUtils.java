/*
 * Resolves values to projects through the project manager. A Project passes through unchanged,
 * since projects do not depend on the destination issue. Anything else becomes text, looked up
 * first as a project name and then as a project key ignoring case.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.Collection;

class ProjectParamUtils extends AbstractParamUtils {

	private final ProjectManager projectManager;

	ProjectParamUtils(Issue sourceIssue, ProjectManager projectManager) {
		super(sourceIssue);
		this.projectManager = projectManager;
	}

	Project getProjectFromObject(Object object) {
		String projectName;
		if (object instanceof Collection) {
			Collection unknownCollection = (Collection) object;
			if (unknownCollection.isEmpty()) {
				return null;
			} else {
				// Only the first element of a collection counts for a single project.
				Object o = unknownCollection.iterator().next();
				if (o instanceof Project) {
					return (Project) o;
				} else {
					projectName = getStringFromObject(o);
				}
			}
		} else {
			if (object instanceof Project) {
				return (Project) object;
			} else {
				projectName = getStringFromObject(object);
			}
		}

		if (projectName != null) {
			// Text that matches no project name is tried as a key, so "abc" can find the project
			// keyed "ABC".
			Project out = projectManager.getProjectObjByName(projectName);
			if (out != null) {
				return out;
			} else {
				return projectManager.getProjectObjByKeyIgnoreCase(projectName);
			}
		}
		return null;
	}

	Collection<Project> getProjectsFromObject(Object object) {
		if (object instanceof Collection) {
			Collection unknownCollection = (Collection) object;
			if (unknownCollection.isEmpty()) {
				return null;
			} else {
				Object o = unknownCollection.iterator().next();
				// Only the first element's type is checked; a collection starting with a Project
				// is returned unchanged.
				if (o instanceof Project) {
					return unknownCollection;
				}
			}
		} else if (object instanceof Project) {
			Collection<Project> out = new ArrayList<>();
			out.add((Project) object);
			return out;
		}

		// Other values, including collections of non-projects, become one string per element and
		// are resolved one by one; unresolved names are dropped, and no usable strings gives null.
		Collection<String> projectNames = getStringsFromObject(object);
		if (!projectNames.isEmpty()) {
			Collection<Project> out = new ArrayList<>();
			for (String projectName : projectNames) {
				Project project = projectManager.getProjectObjByName(projectName);
				if (project == null) {
					project = projectManager.getProjectObjByKeyIgnoreCase(projectName);
				}
				if (project != null) {
					out.add(project);
				}
			}
			return out;
		} else {
			return null;
		}
	}
}
