// Stand-in for Jira's CustomFieldValuePersister and GenericConfigManager: stored custom field values and config objects in memory.
package jira.standin;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostValues implements CustomFieldValuePersister, GenericConfigManager {
    private final Map<String, List<Object>> values = new ConcurrentHashMap<>();
    private final Map<String, Object> configs = new ConcurrentHashMap<>();

    /**
     * getValues and updateValues both ignore the type argument in this stub, unlike Jira's
     * persister, which uses it to pick the database column that holds the values.
     */
    @Override
    public List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type) {
        return new ArrayList<>(values.getOrDefault(field.getId() + "/" + issueId, List.of()));
    }

    @Override
    public void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> newValues) {
        values.put(field.getId() + "/" + issueId, new ArrayList<>(newValues));
    }

    @Override
    public void update(String dataType, String key, Object object) {
        if (object == null) configs.remove(dataType + "/" + key); else configs.put(dataType + "/" + key, object);
    }

    @Override
    public Object retrieve(String dataType, String key) {
        return configs.get(dataType + "/" + key);
    }
}
