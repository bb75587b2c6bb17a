// Stand-in for Jira's JsonData: a value of a REST request or response (null, a list, a map or a scalar, as Jackson reads them).
package com.atlassian.jira.issue.fields.rest.json;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonData {
    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public boolean isNull() {
        return data == null;
    }

    public boolean isArray() {
        return data instanceof List;
    }

    public List<JsonData> asArray() {
        List<JsonData> out = new ArrayList<>();
        for (Object o : (List<?>) data) out.add(new JsonData(o));
        return out;
    }

    /** The property of an object as text; null when absent; not an object gives null and an error on the field. */
    public String asObjectWithProperty(String name, String fieldId, ErrorCollection errors) {
        if (!(data instanceof Map)) {
            errors.addError(fieldId, "expected an object with '" + name + "'", ErrorCollection.Reason.VALIDATION_FAILED);
            return null;
        }
        Object value = ((Map<?, ?>) data).get(name);
        return value == null ? null : value.toString();
    }
}
