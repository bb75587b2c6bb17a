/*
 * Base helpers that turn loosely typed field values into strings, longs, dates and timestamps, and
 * tell whether a destination issue is in the source issue's project. The other param utilities
 * extend it and share the source issue it keeps.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import ru.teltenia.jira.fsync.utils.SyncAttach;

public class AbstractParamUtils {

	final Issue sourceIssue;

	AbstractParamUtils(Issue sourceIssue) {
		this.sourceIssue = sourceIssue;
	}

	public boolean isSameProject(Issue destinationIssue) {
		return this.sourceIssue.getProjectId().equals(destinationIssue.getProjectId());
	}

	/**
	 * Checks types in a fixed order and falls back to toString; users are reduced to their key.
	 */
	public String getStringFromObject(Object object) {
		if (object == null) {
			return null;
		} else if (object instanceof Option) {
			return ((Option) object).getValue();
		} else if (object instanceof ApplicationUser) {
			return ((ApplicationUser) object).getKey();
		} else if (object instanceof IssueConstant) {
			return ((IssueConstant) object).getName();
		} else if (object instanceof SyncAttach) {
			return ((SyncAttach) object).getStringValue();
		} else if (object instanceof ProjectConstant) {
			return ((ProjectConstant) object).getName();
		} else if (object instanceof Collection) {
			Collection unknownCollection = (Collection) object;
			// An empty collection gives null; otherwise each element is converted recursively,
			// null results are dropped and the rest joined with ", ", e.g. options "A" and "B"
			// give "A, B".
			if (unknownCollection.isEmpty()) {
				return null;
			} else {
				Collection<String> out = new ArrayList<>();
				for (Object o : unknownCollection) {
					String s = getStringFromObject(o);
					if (s != null) {
						out.add(s);
					}
				}
				return StringUtils.join(out, ", ");
			}
		} else {
			return object.toString();
		}
	}

	Collection<String> getStringsFromObject(Object object) {
		Collection<String> out = new ArrayList<>();
		// Unlike getStringFromObject, a collection yields one string per element rather than one
		// joined string, and null input gives an empty list.
		if (object instanceof Collection) {
			for (Object e : (Collection) object) {
				String v = getStringFromObject(e);
				if (v != null) {
					out.add(v);
				}
			}
		} else {
			String v = getStringFromObject(object);
			if (v != null) {
				out.add(v);
			}
		}
		return out;
	}

	public Long getLongFromObject(Object object) {
		// Only an actual Long passes; numeric strings and other number types give null.
		if (object instanceof Long) {
			return (Long) object;
		} else {
			return null;
		}
	}

	Date getDateFromObject(Object object) {
		if (object instanceof Date) {
			return (Date) object;
		} else {
			return null;
		}
	}

	public Timestamp getTimestampFromObject(Object object) {
		if (object == null) {
			return null;
		} else if (object instanceof Timestamp) {
			return (Timestamp) object;
		} else if (object instanceof Date) {
			// A plain Date becomes a new Timestamp with the same millisecond value.
			return new Timestamp(((Date) object).getTime());
		} else {
			return null;
		}
	}
}
