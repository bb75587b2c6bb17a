// Stand-in for Jira's StandardOperation: the REST edit operations.
package com.atlassian.jira.issue.fields.rest;

public enum StandardOperation {
    SET("set"),
    ADD("add"),
    REMOVE("remove");

    private final String name;

    StandardOperation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
