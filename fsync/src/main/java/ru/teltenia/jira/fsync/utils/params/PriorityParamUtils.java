/*
 * Returns a value as a Priority only when it already is one; any other input, including null,
 * gives null.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.priority.Priority;

class PriorityParamUtils extends AbstractParamUtils {

	PriorityParamUtils(Issue sourceIssue) {
		super(sourceIssue);
	}

	Priority getPriorityFromObject(Object object) {
		if (object instanceof Priority) {
			return (Priority) object;
		} else {
			return null;
		}
	}
}
