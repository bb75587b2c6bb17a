// Stand-in for Jira's ImportUtils: whether issue updates on this thread are indexed (on unless switched off).
package com.atlassian.jira.util;

public class ImportUtils {
    private static final ThreadLocal<Boolean> indexIssues = ThreadLocal.withInitial(() -> true);

    public static boolean isIndexIssues() {
        return indexIssues.get();
    }

    public static void setIndexIssues(boolean index) {
        indexIssues.set(index);
    }
}
