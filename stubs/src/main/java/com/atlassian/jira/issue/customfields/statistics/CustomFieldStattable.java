// Stand-in for Jira's CustomFieldStattable: a searcher whose field can group statistics.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;

public interface CustomFieldStattable {
    StatisticsMapper<?> getStatisticsMapper(CustomField customField);
}
