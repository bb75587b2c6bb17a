// Stand-in for the entity engine's GenericValue: one stored row as field values, with its related rows by relation name.
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericValue {
    private final Map<String, Object> fields;
    private final Map<String, List<GenericValue>> related = new HashMap<>();

    public GenericValue(String entityName, Map<String, ?> fields) {
        this.fields = new HashMap<>(fields);
    }

    public String getString(String field) {
        Object value = fields.get(field);
        return value == null ? null : value.toString();
    }

    public List<GenericValue> getRelated(String relation) throws GenericEntityException {
        List<GenericValue> values = related.get(relation);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void setRelated(String relation, List<GenericValue> values) {
        related.put(relation, new ArrayList<>(values));
    }
}
