/*
 * Resolves a parameter value into project versions for a given issue. Version objects are reused
 * directly when the inherited isSameProject check passes for that issue. Otherwise the value is
 * reduced to names that are looked up in a per-project name-to-version map, which is cached in
 * this object. The single-version method reads only the first element of a collection, while the
 * multi-version method maps every name and drops unknown ones.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class VersionParamUtils extends AbstractParamUtils {

	// project id -> (version name -> version)
	private final Map<Long, Map<String, Version>> versionsMapping = new HashMap<>();
	
	VersionParamUtils(Issue issue) {
		super(issue);
	}
	
	/**
	 * Built once per project id on first use and then reused for the life of this object, so
	 * versions added to the project afterwards are not seen. If two versions share a name, the one
	 * listed last wins.
	 */
	private Map<String, Version> getVersionMapping(Issue issue) {
		Long projectId = issue.getProjectId();
		if (versionsMapping.containsKey(projectId)) {
			return versionsMapping.get(projectId);
		}
		Map<String, Version> mapping = new HashMap<>();

		final Collection<Version> versions = issue.getProjectObject().getVersions();
		for (Version v : versions) {
			mapping.put(v.getName(), v);
		}
		versionsMapping.put(projectId, mapping);
		return mapping;
	}

	
	Version getVersionFromObject(final Object value, Issue issue) {

		String versionName;

		if (value instanceof Collection<?>) {
			Collection<?> unknownCollection = (Collection<?>) value;
			if (unknownCollection.isEmpty()) {
				return null;
			}
			final Object object = unknownCollection.iterator().next();
			// A Version object is returned as is only when isSameProject(issue) holds. Otherwise
			// its string form is matched by name against the issue's own project.
			if (isSameProject(issue) && object instanceof Version) {
				return (Version) object;
			}
			versionName = getStringFromObject(object);
		} else {
			if (isSameProject(issue) && value instanceof Version) {
				return (Version) value;
			}
			versionName = getStringFromObject(value);
		}

		if (versionName != null) {
			Map<String, Version> mapping = getVersionMapping(issue);
			// Names must match a map key exactly, and an unknown name gives null.
			if (mapping.containsKey(versionName)) {
				return mapping.get(versionName);
			}
		}
		return null;
	}

	Collection<Version> getVersionsFromObject(final Object value, Issue issue) {

		if (value instanceof Collection<?>) {
			Collection<?> unknownCollection = (Collection<?>) value;
			if (unknownCollection.isEmpty()) {
				return null;
			}
			final Object object = unknownCollection.iterator().next();
			if (isSameProject(issue) && object instanceof Version) {
				return (Collection<Version>) unknownCollection;
			}
		} else if (isSameProject(issue) && value instanceof Version) {
			Collection<Version> out = new ArrayList<>();
			out.add((Version) value);
			return out;
		}

		Collection<String> versionNames = getStringsFromObject(value);

		// Example: names 1.0 and 2.0 against a project that has only 1.0 give a one-element list.
		// Names with no match give an empty list, and no names at all give null.
		if (!versionNames.isEmpty()) {
			Collection<Version> out = new ArrayList<>();
			Map<String, Version> mapping = getVersionMapping(issue);
			for (String versionName : versionNames) {
				if (mapping.containsKey(versionName)) {
					out.add(mapping.get(versionName));
				}
			}
			return out;
		}

		return null;
	}
	
}
