// Stand-in for Jira's ConstantsManager and SubTaskManager: the data file's issue types, priorities, statuses, resolutions.
package jira.standin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HostConstants implements ConstantsManager, SubTaskManager {
    final Map<String, HostConstant.Type> issueTypes;
    final Map<String, HostConstant.Priority> priorities;
    final Map<String, HostConstant> statuses;
    final Map<String, HostConstant> resolutions;

    HostConstants(DataFile data) {
        issueTypes = byId(data.issueTypes, HostConstant.Type::new);
        priorities = byId(data.priorities, HostConstant.Priority::new);
        statuses = byId(data.statuses, HostConstant::new);
        resolutions = byId(data.resolutions, HostConstant::new);
    }

    /**
     * A repeated id keeps its first position but takes the later constant, since LinkedHashMap
     * keeps insertion order when a key is put again.
     */
    private static <T> Map<String, T> byId(List<DataFile.Constant> list, Function<DataFile.Constant, T> make) {
        Map<String, T> out = new LinkedHashMap<>();
        for (DataFile.Constant c : list) out.put(c.id, make.apply(c));
        return out;
    }

    @Override
    public IssueType getIssueType(String id) {
        return issueTypes.get(id);
    }

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypes.values());
    }

    @Override
    public Collection<IssueType> getSubTaskIssueTypeObjects() {
        List<IssueType> out = new ArrayList<>();
        for (HostConstant.Type t : issueTypes.values()) if (t.isSubTask()) out.add(t);
        return out;
    }
}
