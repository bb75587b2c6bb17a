// Stand-in for Jira's SearchHandlerManager: the ids of the fields a JQL clause name stands for.
package jira.standin;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostSearchHandlers implements SearchHandlerManager {
    private final CustomFieldManager fields;

    HostSearchHandlers(CustomFieldManager fields) {
        this.fields = fields;
    }

    /** Custom fields whose clause names (cf[N] or the name) match without case. */
    @Override
    public Collection<String> getFieldIds(ApplicationUser searcher, String jqlClauseName) {
        List<String> out = new ArrayList<>();
        for (CustomField f : fields.getCustomFieldObjects()) {
            if (f.getClauseNames().contains(jqlClauseName)) out.add(f.getId());
        }
        return out;
    }
}
