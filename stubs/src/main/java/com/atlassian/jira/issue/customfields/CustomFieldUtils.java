// Stand-in for Jira's CustomFieldUtils: helpers for custom field values.
package com.atlassian.jira.issue.customfields;

import java.util.Collection;

public final class CustomFieldUtils {
    private CustomFieldUtils() {
    }

    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
