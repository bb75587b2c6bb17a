// Stand-in for Jira's ClauseNames: the JQL names of a field, its primary name first.
package com.atlassian.jira.issue.search;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClauseNames {
    private final String primaryName;
    private final Set<String> names = new LinkedHashSet<>();

    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        names.add(primaryName);
        for (String name : otherNames) names.add(name);
    }

    public String getPrimaryName() {
        return primaryName;
    }

    /** Whether the name is one of these, without case. */
    public boolean contains(String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
