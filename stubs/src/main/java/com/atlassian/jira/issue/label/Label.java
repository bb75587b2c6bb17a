// Stand-in for Jira's Label: one label text on an issue.
package com.atlassian.jira.issue.label;

public class Label {
    private final String label;

    public Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && label.equals(((Label) o).label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }
}
