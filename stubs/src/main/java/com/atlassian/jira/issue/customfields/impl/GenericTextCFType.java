// Stand-in for Jira's GenericTextCFType: base of the text field types.
package com.atlassian.jira.issue.customfields.impl;

public abstract class GenericTextCFType extends AbstractSingleFieldType<String> {
}
