/*
 * Turns a loosely typed parameter value into Jira users. A value that already holds
 * ApplicationUser objects is returned as is. Anything else is reduced to strings by the inherited
 * helpers and looked up with UserUtils.getUser.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;

import java.util.ArrayList;
import java.util.Collection;

class UserParamUtils extends AbstractParamUtils {

	UserParamUtils(Issue issue) {
		super(issue);
	}

	ApplicationUser getUserFromObject(final Object value) {

		String userKey;

		// An empty collection yields null. For a non-empty one only the first element is used and
		// the rest are ignored.
		if (value instanceof Collection<?>) {
			Collection<?> unknownCollection = (Collection<?>) value;
			if (unknownCollection.isEmpty()) {
				return null;
			}
			final Object object = unknownCollection.iterator().next();
			if (object instanceof ApplicationUser) {
				return (ApplicationUser) object;
			}
			userKey = getStringFromObject(object);
		} else {
			if (value instanceof ApplicationUser) {
				return (ApplicationUser) value;
			}
			userKey = getStringFromObject(value);
		}

		if(userKey != null) {
			return UserUtils.getUser(userKey);
		}
		return null;
	}

	Collection<ApplicationUser> getUsersFromObject(final Object value) {

		if (value instanceof Collection<?>) {
			Collection<?> unknownCollection = (Collection<?>) value;
			if (unknownCollection.isEmpty()) {
				return null;
			}
			final Object object = unknownCollection.iterator().next();
			if (object instanceof ApplicationUser) {
				return (Collection<ApplicationUser>) unknownCollection;
			}
		} else if (value instanceof ApplicationUser) {
			Collection<ApplicationUser> out = new ArrayList<>();
			out.add((ApplicationUser) value);
			return out;
		}

		// Reached for a collection whose first element is not a user, or for any other non-user
		// value; the whole value, not just its first element, is turned into strings.
		Collection<String> userNames = getStringsFromObject(value);

		// Strings that match no user are skipped, so strings that all fail give an empty list,
		// while no strings at all give null.
		if (!userNames.isEmpty()) {
			Collection<ApplicationUser> out = new ArrayList<>();
			for (String userName : userNames) {
				final ApplicationUser u = UserUtils.getUser(userName);
				if (u != null) {
					out.add(u);
				}
			}
			return out;
		}

		return null;
	}
	
}
