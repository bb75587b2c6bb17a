// Stand-in for Jira's ValueStatisticMapper: a statistics mapper that also orders the values themselves.
package com.atlassian.jira.issue.statistics;

import java.util.Comparator;

public interface ValueStatisticMapper<T> extends StatisticsMapper<T> {
    Comparator<T> getValueComparator();
}
