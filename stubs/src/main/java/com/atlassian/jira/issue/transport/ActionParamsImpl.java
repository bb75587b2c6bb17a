// Stand-in for Jira's ActionParamsImpl: form parameters from a map of names to values.
package com.atlassian.jira.issue.transport;

import java.util.HashMap;
import java.util.Map;

public class ActionParamsImpl implements ActionParams {
    private final Map<String, String[]> params;

    public ActionParamsImpl(Map<String, String[]> params) {
        this.params = new HashMap<>(params);
    }

    @Override
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    @Override
    public String[] getValuesForKey(String key) {
        return params.get(key);
    }
}
