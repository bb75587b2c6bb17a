/*
 * Wraps a stored filter and decides which issues pass it. An issue passes when its project is
 * among the filter's projects, its type is among the filter's issue types, and at least one of its
 * conditions holds; an empty project, type or condition list places no limit. ConfigModel calls
 * filterIssues to narrow its candidate issues, while the other getters expose the stored settings
 * and the linked configurations as models.
 */
package ru.teltenia.jira.fsync.models;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.FilterCondition;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.entities.FilterToProject;

public class FilterModel {
    private final FilterEntity entity;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;

    public FilterModel(FilterEntity filterEntity) {
        entity = filterEntity;
        projectManager = ComponentAccessor.getProjectManager();
        constantsManager = ComponentAccessor.getConstantsManager();
    }

    public int getId() {
        return entity.getID();
    }

    public String getName() {
        return entity.getName();
    }

    public Set<Long> getProjectIds() {
        Set<Long> out = new HashSet<>();
        if (entity.getProjects() != null) {
            for (FilterToProject p : entity.getProjects()) {
                out.add(p.getProjectId());
            }
        }
        return out;
    }

    /**
     * Ids whose project lookup gives null are skipped, so the list can be shorter than
     * getProjectIds.
     */
    public List<Project> getProjects() {
        Set<Long> projectIds = getProjectIds();
        List<Project> out = new ArrayList<>();
        for (Long pId : projectIds) {
            Project p = projectManager.getProjectObj(pId);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    public Set<String> getIssueTypeIds() {
        Set<String> out = new HashSet<>();
        if (entity.getIssueTypes() != null) {
            for (FilterToIssueType p : entity.getIssueTypes()) {
                out.add(p.getIssueTypeId());
            }
        }
        return out;
    }

    /**
     * Issue type ids whose lookup gives null are left out in the same way.
     */
    public List<IssueType> getIssueTypes() {
        Set<String> issueTypeIds = getIssueTypeIds();
        List<IssueType> out = new ArrayList<>();
        for (String it : issueTypeIds) {
            IssueType i = constantsManager.getIssueType(it);
            if (i != null) {
                out.add(i);
            }
        }
        return out;
    }

    public FilterEntity getFilterEntity() {
        return entity;
    }

    public List<FilterConditionModel> getFilterConditions() {
        List<FilterConditionModel> out = new ArrayList<>();
        for (FilterCondition filterCondition : entity.getFilterConditions()) {
            out.add(new FilterConditionModel(filterCondition));
        }
        return out;
    }

    /**
     * Builds a new ConfigModel for each configuration entity linked to this filter.
     */
    public List<ConfigModel> getConfigModels() {
        List<ConfigModel> out = new ArrayList<>();
        for (ConfigEntity configEntity : entity.getConfigEntities()) {
            out.add(new ConfigModel(configEntity));
        }
        return out;
    }

    /**
     * Package-private entry point used by ConfigModel; the id sets and condition models are built
     * once per call, before the loop.
     */
    Set<Issue> filterIssues(Set<Issue> issues) {
        Set<Issue> out = new HashSet<>();
        Set<Long> projectIds = getProjectIds();
        Set<String> issueTypeIds = getIssueTypeIds();
        List<FilterConditionModel> filterConditionModels = getFilterConditions();

        for (Issue issue : issues) {
            // For example, project ids {10000} with no issue types admit an issue of any type in
            // project 10000 and no issue from another project.
            if ((projectIds.isEmpty() || projectIds.contains(issue.getProjectId())) &&
                    (issueTypeIds.isEmpty() || issueTypeIds.contains(issue.getIssueTypeId()))) {
                if (filterConditionModels.isEmpty()) {
                    out.add(issue);
                } else {
                    // Conditions are ORed: the issue is added once for each passing condition and
                    // the set keeps one copy, e.g. conditions summary startswith "A" and summary
                    // equals "B" together keep an issue titled "Apple".
                    for (FilterConditionModel filterCondition : filterConditionModels) {
                        if (filterCondition.checkIssue(issue)) {
                            out.add(issue);
                        }
                    }
                }
            }
        }
        return out;
    }
}
