// Stand-in for Jira's JSONArray: values in order, written as JSON text by Gson.
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
    final List<Object> values = new ArrayList<>();

    public JSONArray put(Object value) {
        values.add(value);
        return this;
    }

    @Override
    public String toString() {
        return JSONObject.GSON.toJson(JSONObject.plain(this));
    }
}
