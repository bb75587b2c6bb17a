// Stand-in for Jira's AbstractSingleFieldType: base of single-value field types; T is the value type.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class AbstractSingleFieldType<T> implements CustomFieldType<T, T> {
}
