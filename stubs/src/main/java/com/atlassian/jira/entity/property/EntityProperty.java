// Stand-in for Jira's EntityProperty: a JSON value stored under a key on an entity.
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    String getKey();

    String getValue();
}
