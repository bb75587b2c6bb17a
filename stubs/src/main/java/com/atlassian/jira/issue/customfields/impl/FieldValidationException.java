// Stand-in for Jira's FieldValidationException: a value a field type cannot take.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
}
