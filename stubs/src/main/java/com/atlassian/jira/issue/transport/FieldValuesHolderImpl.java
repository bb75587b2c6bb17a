// Stand-in for Jira's FieldValuesHolderImpl: a map of search form values.
package com.atlassian.jira.issue.transport;

import java.util.HashMap;

public class FieldValuesHolderImpl extends HashMap<String, Object> implements FieldValuesHolder {
}
