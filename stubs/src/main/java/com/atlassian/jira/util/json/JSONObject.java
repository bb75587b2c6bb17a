// Stand-in for Jira's JSONObject: named values in order, written as JSON text by Gson.
package com.atlassian.jira.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, Object> values = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            values.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        // A null value is kept and written out as null here, whereas Jira's JSONObject, like
        // org.json, removes the key; NaN and infinite numbers are not rejected either.
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return GSON.toJson(plain(this));
    }

    /** JSONObject, JSONArray, maps and collections as plain maps and lists, for Gson. */
    static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return plain(((JSONObject) value).values);
        } else if (value instanceof JSONArray) {
            return plain(((JSONArray) value).values);
        } else if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return out;
        } else if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                out.add(plain(o));
            }
            return out;
        }
        return value;
    }
}
