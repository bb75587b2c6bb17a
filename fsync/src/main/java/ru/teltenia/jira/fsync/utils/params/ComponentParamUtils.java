/*
 * Maps component values from a source issue onto components of the destination issue's project.
 * When both issues share a project a ProjectComponent is reused as is; otherwise the value is
 * reduced to a name and matched by exact name against the destination project's components, which
 * are read once per project and cached.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ComponentParamUtils extends AbstractParamUtils {

	/**
	 * Project id to component name to component; filled lazily and never refreshed for the life of
	 * this object.
	 */
	private final Map<Long, Map<String, ProjectComponent>> componentsMapping;

	ComponentParamUtils(Issue sourceIssue) {
		super(sourceIssue);
		componentsMapping = new HashMap<>();
	}

	private Map<String, ProjectComponent> getComponentsMapping(Issue destinationIssue) {
		Long projectId = destinationIssue.getProjectId();
		if (componentsMapping.containsKey(projectId)) {
			return componentsMapping.get(projectId);
		} else {
			Map<String, ProjectComponent> mapping = new HashMap<>();
			Collection<ProjectComponent> components = destinationIssue.getProjectObject().getProjectComponents();
			for (ProjectComponent c : components) {
				// Components with equal names overwrite one another, so the last one listed wins.
				mapping.put(c.getName(), c);
			}
			componentsMapping.put(projectId, mapping);
			return mapping;
		}
	}

	ProjectComponent getComponentFromObject(Object object, Issue destinationIssue) {
		String componentName;
		if (object instanceof Collection) {
			Collection unknownCollection = (Collection) object;
			if (unknownCollection.isEmpty()) {
				return null;
			} else {
				// Only the first element of a collection is used for a single component.
				Object o = unknownCollection.iterator().next();
				if (isSameProject(destinationIssue) && o instanceof ProjectComponent) {
					return (ProjectComponent) o;
				} else {
					componentName = getStringFromObject(o);
				}
			}
		} else {
			if (isSameProject(destinationIssue) && object instanceof ProjectComponent) {
				return (ProjectComponent) object;
			} else {
				componentName = getStringFromObject(object);
			}
		}

		if (componentName != null) {
			Map<String, ProjectComponent> mapping = getComponentsMapping(destinationIssue);
			if (mapping.containsKey(componentName)) {
				return mapping.get(componentName);
			}
		}
		return null;
	}

	Collection<ProjectComponent> getComponentsFromObject(Object object, Issue destinationIssue) {
		if (object instanceof Collection) {
			Collection unknownCollection = (Collection) object;
			if (unknownCollection.isEmpty()) {
				// An empty collection gives null, while a collection in which nothing matches
				// gives an empty list.
				return null;
			} else {
				Object o = unknownCollection.iterator().next();
				// Only the first element's type is checked; if it is a component and the projects
				// match, the whole collection is returned unchanged.
				if (isSameProject(destinationIssue) && o instanceof ProjectComponent) {
					return unknownCollection;
				} else {
					Collection<ProjectComponent> out = new ArrayList<>();
					// Each element is resolved on its own and those with no same-named component
					// in the destination project are dropped.
					for (Object e : (Collection) object) {
						ProjectComponent c = getComponentFromObject(e, destinationIssue);
						if (c != null) {
							out.add(c);
						}
					}
					return out;
				}
			}
		} else {
			if (isSameProject(destinationIssue) && object instanceof ProjectComponent) {
				Collection<ProjectComponent> out = new ArrayList<>();
				out.add((ProjectComponent) object);
				return out;
			} else {
				ProjectComponent c = getComponentFromObject(object, destinationIssue);
				if (c != null) {
					ArrayList<ProjectComponent> out = new ArrayList<>();
					out.add(c);
					return out;
				} else {
					// A single value that matches no component gives null rather than an empty
					// list.
					return null;
				}
			}
		}
	}
}
