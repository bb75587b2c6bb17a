/*
 * Persists sync configurations in ActiveObjects and keeps their association rows (projects, issue
 * types, filters, selector links) in step with the values submitted. create and update first write
 * the scalar fields and flush. They then call setProjects, setIssueTypes and setFilters, each of
 * which compares the stored rows with the requested set, deletes rows that are stale or repeated,
 * and adds those that are missing. The lookup methods wrap entities in ConfigModel. delete removes
 * every dependent row before the config itself.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ConfigToFilter;
import ru.teltenia.jira.fsync.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.entities.ConfigToProject;
import ru.teltenia.jira.fsync.entities.ErrorEntity;
import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.SelectorLink;
import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.SelectorLinkModel;

@Component
public class ConfigService {

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public ConfigService(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns every configuration, enabled or not, ordered by name ascending.
     */
    public List<ConfigModel> getConfigModels() {
        List<ConfigModel> out = new ArrayList<>();
        Query q = Query.select();
        q = q.order("NAME asc");
        ConfigEntity[] configs = ao.find(ConfigEntity.class, q);
        for (ConfigEntity c : configs) {
            out.add(new ConfigModel(c));
        }
        return out;
    }

    /**
     * Joins both association tables, so a config matches only if it has a row for the issue's
     * project, a row for its issue type, and is enabled.
     */
    public List<ConfigModel> getConfigModels(Issue issue) {
        List<ConfigModel> out = new ArrayList<>();
        Long projectId = issue.getProjectId();
        String issueTypeId = issue.getIssueTypeId();
        Query q = Query.select()
                .alias(ConfigToProject.class, "cp")
                .alias(ConfigToIssueType.class, "ct")
                .alias(ConfigEntity.class, "config")
                .join(ConfigToProject.class, "cp.CONFIG_ENTITY_ID = config.ID")
                .join(ConfigToIssueType.class, "ct.CONFIG_ENTITY_ID = config.ID")
                .where("cp.PROJECT_ID = ? AND ct.ISSUE_TYPE_ID = ? AND config.ENABLED = ?", projectId, issueTypeId, true);
        ConfigEntity[] configEntities = ao.find(ConfigEntity.class, q);
        for (ConfigEntity configEntity : configEntities) {
            out.add(new ConfigModel(configEntity));
        }
        return out;
    }

    /**
     * Returns null when no config has this id.
     */
    public ConfigModel getConfigModel(int id) {
        ConfigEntity config = ao.get(ConfigEntity.class, id);
        if (config != null) {
            return new ConfigModel(config);
        }
        return null;
    }

    /**
     * Brings the stored issue-type rows to exactly the requested set. Example: stored rows 10, 10
     * and 20 with a request of {10, 30} keep the first 10, delete the second 10 as a duplicate,
     * delete 20, and then create 30.
     */
    private void setIssueTypes(ConfigEntity configEntity, Set<String> issueTypeIds) {
        Query q = Query.select();
        q = q.where("CONFIG_ENTITY_ID = ?", configEntity.getID());
        ConfigToIssueType[] configToIssueTypes = ao.find(ConfigToIssueType.class, q);
        List<String> existsEntities = new ArrayList<>();
        for (ConfigToIssueType configToIssueType : configToIssueTypes) {
            String issueTypeId = configToIssueType.getIssueTypeId();
            // existsEntities records ids already kept, so a second row for the same id counts as a
            // duplicate and is deleted.
            if (!issueTypeIds.contains(issueTypeId) || existsEntities.contains(issueTypeId)) {
                ao.delete(configToIssueType);
                ao.flushAll();
            } else {
                existsEntities.add(issueTypeId);
            }
        }
        // Creates rows only for requested ids that no surviving row already covers.
        for (String issueTypeId : issueTypeIds) {
            if (!existsEntities.contains(issueTypeId)) {
                ConfigToIssueType newConfigToIssueType = ao.create(ConfigToIssueType.class);
                newConfigToIssueType.setIssueTypeId(issueTypeId);
                newConfigToIssueType.setConfigEntity(configEntity);
                newConfigToIssueType.save();
                ao.flushAll();
            }
        }
    }

    /**
     * Same reconciliation as setIssueTypes, applied to project ids.
     */
    private void setProjects(ConfigEntity configEntity, Set<Long> projectIds) {
        Query q = Query.select();
        q = q.where("CONFIG_ENTITY_ID = ?", configEntity.getID());
        ConfigToProject[] configToProjects = ao.find(ConfigToProject.class, q);
        List<Long> existsEntities = new ArrayList<>();
        for (ConfigToProject configToProject : configToProjects) {
            Long projectId = configToProject.getProjectId();
            if (!projectIds.contains(projectId) || existsEntities.contains(projectId)) {
                ao.delete(configToProject);
                ao.flushAll();
            } else {
                existsEntities.add(projectId);
            }
        }
        for (Long projectId : projectIds) {
            if (!existsEntities.contains(projectId)) {
                ConfigToProject newConfigToProject = ao.create(ConfigToProject.class);
                newConfigToProject.setProjectId(projectId);
                newConfigToProject.setConfigEntity(configEntity);
                newConfigToProject.save();
                ao.flushAll();
            }
        }
    }

    /**
     * Returns the one selector-link row for this link type, direction, sub-task flag and config,
     * creating it when none exists. When several match, the first is kept and the rest are
     * deleted.
     */
    private SelectorLink getOrCreateSelectorLink(Long linkId, boolean isOutward, boolean isSubTask, ConfigEntity configEntity) {
        SelectorLink out;
        Query q = Query.select();
        q = q.where("LINK_TYPE_ID = ? AND DIRECTION = ? AND SUB_TASK = ? AND CONFIG_ENTITY_ID = ?",
                linkId, isOutward, isSubTask, configEntity);
        SelectorLink[] selectorLinks = ao.find(SelectorLink.class, q);
        if (selectorLinks.length == 0) {
            out = ao.create(SelectorLink.class,
                    new DBParam("LINK_TYPE_ID", linkId),
                    new DBParam("DIRECTION", isOutward),
                    new DBParam("SUB_TASK", isSubTask),
                    new DBParam("CONFIG_ENTITY_ID", configEntity.getID())
            );
            out.save();
        } else {
            out = selectorLinks[0];
            for (SelectorLink selectorLink : selectorLinks) {
                if (!out.equals(selectorLink)) {
                    ao.delete(selectorLink);
                }
            }
        }
        // A single flush covers both the newly created row and any duplicates deleted.
        ao.flushAll();
        return out;
    }

    /**
     * Makes the config's selector links exactly match the models: each model is mapped to a row
     * through getOrCreateSelectorLink, then any row of this config not in that result is deleted.
     * An empty model list therefore removes every selector link of the config.
     */
    public void updateSelectorLinks(List<SelectorLinkModel> selectorLinkModels, ConfigModel configModel) {
        List<SelectorLink> out = new ArrayList<>();
        for (SelectorLinkModel selectorLinkModel : selectorLinkModels) {
            SelectorLink selectorLink = getOrCreateSelectorLink(
                    selectorLinkModel.getId(),
                    selectorLinkModel.isOutward(),
                    selectorLinkModel.isSubtask(),
                    configModel.getConfigEntity()
            );
            out.add(selectorLink);
        }
        Query q = Query.select();
        q = q.where("CONFIG_ENTITY_ID = ?", configModel.getId());
        SelectorLink[] allExistSelectorLinks = ao.find(SelectorLink.class, q);
        for (SelectorLink l: allExistSelectorLinks) {
            // Relies on entity equality between rows returned by separate find and create calls.
            if (!out.contains(l)) {
                ao.delete(l);
            }
        }
        ao.flushAll();
    }

    /**
     * The entity is saved and flushed before the association helpers run, because the rows they
     * create point to this config. The scalar arguments are stored unchanged.
     */
    public ConfigModel create(String name, String description, Set<Long> projectIds, Set<String> issueTypeIds, boolean notificationEnable,
                              String syncUser, String selectorType, String jql, String bsh, String filterJql, List<Integer> filters,
                              boolean joinFilters, boolean isCommentEvent, boolean isInternalComment, boolean isSimpleComment,
                              boolean isLinkEvent, boolean checkEventList, boolean ignoreEventList, Set<Long> eventList) {
        ConfigEntity c = ao.create(ConfigEntity.class);
        c.setName(name);
        c.setDescription(description);
        c.setNotificationEnable(notificationEnable);
        c.setSyncUser(syncUser);
        c.setSelectorType(selectorType);
        c.setJql(jql);
        c.setBsh(bsh);
        // A new config always starts disabled whatever the arguments say; activate is what turns
        // it on.
        c.setEnabled(false);
        c.setFilterJql(filterJql);
        c.setJoinFilters(joinFilters);
        c.setCommentEvent(isCommentEvent);
        c.setInternalComment(isInternalComment);
        c.setSimpleComment(isSimpleComment);
        c.setLinkEvent(isLinkEvent);
        c.setCheckEventList(checkEventList);
        c.setIgnoreEventList(ignoreEventList);
        // Event ids are stored as one comma-separated string, so {3, 7} becomes "3,7" in the set's
        // iteration order. An empty set gives "" and a null set gives null.
        c.setEventList(StringUtils.join(eventList, ","));
        c.save();
        ao.flushAll();
        setProjects(c, projectIds);
        setIssueTypes(c, issueTypeIds);
        setFilters(c, filters);
        return new ConfigModel(c);
    }

    /**
     * Does nothing when the id is unknown. The enabled flag is left as it was, so editing a config
     * does not switch it on or off.
     */
    public void update(int id, String name, String description, Set<Long> projectIds, Set<String> issueTypeIds, boolean notificationEnable,
                       String syncUser, String selectorType, String jql, String bsh, String filterJql, List<Integer> filters,
                       boolean joinFilters, boolean isCommentEvent, boolean isInternalComment, boolean isSimpleComment,
                       boolean isLinkEvent, boolean checkEventList, boolean ignoreEventList, Set<Long> eventList) {
        ConfigEntity config = ao.get(ConfigEntity.class, id);
        if (config != null) {
            config.setName(name);
            config.setDescription(description);
            config.setNotificationEnable(notificationEnable);
            config.setSyncUser(syncUser);
            config.setSelectorType(selectorType);
            config.setJql(jql);
            config.setBsh(bsh);
            config.setFilterJql(filterJql);
            config.setJoinFilters(joinFilters);
            config.setCommentEvent(isCommentEvent);
            config.setInternalComment(isInternalComment);
            config.setSimpleComment(isSimpleComment);
            config.setLinkEvent(isLinkEvent);
            config.setCheckEventList(checkEventList);
            config.setIgnoreEventList(ignoreEventList);
            config.setEventList(StringUtils.join(eventList, ","));
            config.save();
            ao.flushAll();
            setProjects(config, projectIds);
            setIssueTypes(config, issueTypeIds);
            setFilters(config, filters);
        }
    }

    /**
     * Filter ids with no FilterEntity are dropped before comparing. Each stored row whose filter
     * is still wanted takes that filter off the pending list; rows for unwanted filters are
     * deleted; whatever remains pending gets a new row.
     */
    private void setFilters(ConfigEntity configEntity, List<Integer> filters) {
        List<FilterEntity> filterEntities = new ArrayList<>();
        for (Integer filterId: filters) {
            FilterEntity filterEntity = getFilterEntity(filterId);
            if (filterEntity != null) {
                filterEntities.add(filterEntity);
            }
        }

        Query q = Query.select();
        q = q.where("CONFIG_ENTITY_ID = ?", configEntity.getID());
        ConfigToFilter[] configToFilters = ao.find(ConfigToFilter.class, q);
        for (ConfigToFilter configToFilter: configToFilters) {
            FilterEntity entity = configToFilter.getFilterEntity();
            if (!filterEntities.contains(entity)) {
                ao.delete(configToFilter);
                ao.flushAll();
            } else {
                // Removing the match means a second stored row for the same filter finds it
                // missing and is deleted as a duplicate.
                filterEntities.remove(entity);
            }
        }

        // These filters are requested but have no association row yet.
        for (FilterEntity filterEntity : filterEntities) {
            ConfigToFilter configToFilter = ao.create(ConfigToFilter.class);
            configToFilter.setFilterEntity(filterEntity);
            configToFilter.setConfigEntity(configEntity);
            configToFilter.save();
            ao.flushAll();
        }
    }

    /**
     * Looks up by primary key; returns the first match, or null when none exists.
     */
    private FilterEntity getFilterEntity(Integer filterId) {
        Query q = Query.select();
        q = q.where("ID = ?", filterId);
        FilterEntity[] out = ao.find(FilterEntity.class, q);
        if (out.length > 0) {
            return out[0];
        }
        return null;
    }

    /**
     * Finds the config by id, giving zero or one row, so an unknown id deletes nothing. All six
     * kinds of dependent rows that point to the config are removed before the config itself.
     */
    public void delete(int id) {
        Query q = Query.select();
        q = q.where("ID = ?", id);
        ConfigEntity[] configs = ao.find(ConfigEntity.class, q);

        for (ConfigEntity c : configs) {
            // delete ConfigToProject
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            ConfigToProject[] configToProjects = ao.find(ConfigToProject.class, q);
            for (ConfigToProject configToProject : configToProjects) {
                ao.delete(configToProject);
            }
            // delete ConfigToIssueType
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            ConfigToIssueType[] configToIssueTypes = ao.find(ConfigToIssueType.class, q);
            for (ConfigToIssueType configToIssueType : configToIssueTypes) {
                ao.delete(configToIssueType);
            }
            // delete FieldPairEntity
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            FieldPairEntity[] fieldPairEntities = ao.find(FieldPairEntity.class, q);
            for (FieldPairEntity fieldPairEntity : fieldPairEntities) {
                ao.delete(fieldPairEntity);
            }
            // delete SelectorLink
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            SelectorLink[] selectorLinks = ao.find(SelectorLink.class, q);
            for (SelectorLink selectorLink : selectorLinks) {
                ao.delete(selectorLink);
            }
            // delete Error
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            ErrorEntity[] errorEntities = ao.find(ErrorEntity.class, q);
            for (ErrorEntity errorEntity : errorEntities) {
                ao.delete(errorEntity);
            }
            // delete ConfigToFilter
            q = Query.select();
            q = q.where("CONFIG_ENTITY_ID = ?", c.getID());
            ConfigToFilter[] configToFilters = ao.find(ConfigToFilter.class, q);
            for (ConfigToFilter configToFilter: configToFilters) {
                ao.delete(configToFilter);
            }
            // Child deletions are flushed before the parent is removed, so no row is left
            // referring to a deleted config.
            ao.flushAll();
            // delete config
            ao.delete(c);
            ao.flushAll();
        }
    }

    /**
     * Returns true only when the stored flag actually changed. A missing config, or one already in
     * the requested state, returns false and is not saved.
     */
    public boolean activate(int id, boolean state) {
        boolean out = false;
        ConfigEntity config = ao.get(ConfigEntity.class, id);
        if (config != null && state != config.getEnabled()) {
            config.setEnabled(state);
            config.save();
            out = true;
        }
        ao.flushAll();
        return out;
    }
}
