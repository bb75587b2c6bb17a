// Stand-in for Jira's ClauseValuesGenerator: autocomplete values for a JQL clause.
package com.atlassian.jira.jql.values;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ClauseValuesGenerator {
    Results getPossibleValues(ApplicationUser searcher, String jqlClauseName, String valuePrefix, int maxNumResults);

    class Results {
        private final List<Result> results;

        public Results(List<Result> results) {
            this.results = results;
        }

        public List<Result> getResults() {
            return results;
        }
    }

    /** A value to insert into the query and its label. */
    class Result {
        private final String value;
        private final String label;

        public Result(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
