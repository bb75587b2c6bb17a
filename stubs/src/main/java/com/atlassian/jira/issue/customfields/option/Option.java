// Stand-in for Jira's Option: one option of a select field.
package com.atlassian.jira.issue.customfields.option;

public interface Option {
    Long getOptionId();

    String getValue();
}
