// Stand-in for Jira's CustomFieldManager: the custom fields.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {
    CustomField getCustomFieldObject(String id);

    List<CustomField> getCustomFieldObjects();

    default Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> out = new ArrayList<>();
        for (CustomField field : getCustomFieldObjects()) {
            if (field.getName().equals(name)) out.add(field);
        }
        return out;
    }
}
