// Stand-in for Jira's PersistenceFieldType: the column kind a custom field value is stored in.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT
}
