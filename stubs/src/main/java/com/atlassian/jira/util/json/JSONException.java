// Stand-in for Jira's JSONException: a JSON value could not be built.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
