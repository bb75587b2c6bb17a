// Stand-in for Jira's FieldLayoutItem: a field's place in a field layout.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
