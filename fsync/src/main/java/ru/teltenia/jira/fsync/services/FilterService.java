/*
 * Manages filters in ActiveObjects storage: a named filter row plus link rows to project ids and
 * issue type ids, and a set of field conditions. Creating or updating a filter first saves the
 * name, then brings both link tables to exactly the given id sets; conditions are synced
 * separately through updateConditions. Lookups by id return null when no row matches, and deletion
 * removes the rows that reference the filter before the filter row itself.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.ConfigToFilter;
import ru.teltenia.jira.fsync.entities.FilterCondition;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.entities.FilterToProject;
import ru.teltenia.jira.fsync.models.FilterConditionModel;
import ru.teltenia.jira.fsync.models.FilterModel;

@Component
public class FilterService {

    @ComponentImport
    protected final ActiveObjects ao;

    @Autowired
    public FilterService(ActiveObjects ao) {
        this.ao = ao;
    }

    public int count() {
        return ao.count(FilterEntity.class);
    }

    public List<FilterModel> getFilterModels(){
        List<FilterModel> out = new ArrayList<FilterModel>();
        Query q = Query.select();

        FilterEntity[] filterEntities = ao.find(FilterEntity.class, q);
        for(FilterEntity f : filterEntities){
            out.add(new FilterModel(f));
        }
        return out;
    }

    /**
     * Returns the first row with this id, or null if none exists; getFilterModel and update use
     * that null to signal a missing filter.
     */
    private FilterEntity getFilterEntity(Integer id){
        Query q = Query.select().where("ID = ?", id);
        FilterEntity[] filterEntities = ao.find(FilterEntity.class, q);
        if(filterEntities.length > 0){
            return filterEntities[0];
        }
        return null;
    }

    public FilterModel getFilterModel(Integer id){
        FilterEntity filterEntity = getFilterEntity(id);
        if(filterEntity != null){
            return new FilterModel(filterEntity);
        }
        return null;
    }

    /**
     * The name is saved and flushed before the link rows are written, since those rows reference
     * the filter and are found by its id. Projects are synced before issue types; an empty set
     * leaves the filter with no links of that kind.
     */
    public FilterModel create(String name, Set<Long> projectIds, Set<String> issueTypesIds) {

        FilterEntity f = ao.create(FilterEntity.class);
        f.setName(name);
        f.save();
        ao.flushAll();

        setProjects(f, projectIds);
        setIssueTypes(f, issueTypesIds);

        return new FilterModel(f);
    }

    /**
     * Returns null without touching any link rows when no filter has the id; otherwise renames it
     * and replaces both link sets as create does.
     */
    public FilterModel update(Integer id, String name, Set<Long> projectIds, Set<String> issueTypesIds) {

        FilterEntity filterEntity = getFilterEntity(id);
        if(filterEntity != null){
            filterEntity.setName(name);
            filterEntity.save();
            ao.flushAll();

            setProjects(filterEntity, projectIds);
            setIssueTypes(filterEntity, issueTypesIds);

            return new FilterModel(filterEntity);
        }else{
            return null;
        }
    }

    /**
     * All five columns must match, so editing any part of a condition yields a new row rather than
     * changing the old one; updateConditions then removes the old row.
     */
    private FilterCondition getOrCreateFilterConditionEntity(String field, String condition, String value, boolean inverted, FilterModel filterModel){
        Query q = Query.select().where("FILTER_ENTITY_ID = ? AND FIELD = ? AND CONDITION = ? AND VALUE = ? AND INVERTED = ?", filterModel.getId(), field, condition, value, inverted);
        FilterCondition[] result = ao.find(FilterCondition.class, q);
        if (result.length > 0) {
            return result[0];
        }
        FilterCondition fc = ao.create(FilterCondition.class);
        fc.setField(field);
        fc.setCondition(condition);
        fc.setValue(value);
        fc.setInverted(inverted);
        fc.setFilterEntity(filterModel.getFilterEntity());
        fc.save();
        ao.flushAll();
        return fc;
    }

    /**
     * Brings the issue type links to exactly the given set in two passes: the first keeps the
     * first link for each wanted id and deletes unwanted links and repeats, the second inserts
     * links for wanted ids not kept. Example: links 10, 10, 20 and wanted {10, 30}: the first 10
     * is kept, the second 10 and 20 are deleted, and 30 is inserted.
     */
    private void setIssueTypes(FilterEntity filterEntity, Set<String> issueTypeIds) {
        Query q = Query.select().where("FILTER_ENTITY_ID = ?", filterEntity.getID());
        FilterToIssueType[] filterToIssueTypes = ao.find(FilterToIssueType.class, q);
        List<String> existsEntities = new ArrayList<String>();
        for(FilterToIssueType filterToIssueType : filterToIssueTypes){
            String issueTypeId = filterToIssueType.getIssueTypeId();
            if(issueTypeIds.contains(issueTypeId) && !existsEntities.contains(issueTypeId)){
                existsEntities.add(issueTypeId);
            }else{
                ao.delete(filterToIssueType);
                ao.flushAll();
            }
        }
        for(String issueTypeId : issueTypeIds){
            if(!existsEntities.contains(issueTypeId)) {
                FilterToIssueType newFilterToIssueType = ao.create(FilterToIssueType.class);
                newFilterToIssueType.setIssueTypeId(issueTypeId);
                newFilterToIssueType.setFilterEntity(filterEntity);
                newFilterToIssueType.save();
                ao.flushAll();
            }
        }
    }

    /**
     * Same two-pass sync as setIssueTypes, applied to the project id links.
     */
    private void setProjects(FilterEntity filterEntity, Set<Long> projectIds) {
        Query q = Query.select().where("FILTER_ENTITY_ID = ?", filterEntity.getID());
        FilterToProject[] filterToProjects = ao.find(FilterToProject.class, q);
        List<Long> existsEntities = new ArrayList<Long>();
        for(FilterToProject filterToProject : filterToProjects){
            Long projectId = filterToProject.getProjectId();
            if(projectIds.contains(projectId) && !existsEntities.contains(projectId)){
                existsEntities.add(projectId);
            }else{
                ao.delete(filterToProject);
                ao.flushAll();
            }
        }
        for(Long projectId : projectIds){
            if(!existsEntities.contains(projectId)) {
                FilterToProject newFilterToProject = ao.create(FilterToProject.class);
                newFilterToProject.setProjectId(projectId);
                newFilterToProject.setFilterEntity(filterEntity);
                newFilterToProject.save();
                ao.flushAll();
            }
        }
    }

    /**
     * Reads the current conditions before inserting, resolves each model to an existing or new
     * row, then deletes rows no model resolved to. The result follows input order with one model
     * per entry, so two equal entries resolve to the same row and appear twice; an empty list
     * deletes every condition of the filter.
     */
    public List<FilterConditionModel> updateConditions(FilterModel filterModel, List<FilterConditionModel> filterConditions) {
        List<FilterCondition> outEntities = new ArrayList<FilterCondition>();

        Query q = Query.select().where("FILTER_ENTITY_ID = ?", filterModel.getId());
        FilterCondition[] fcs = ao.find(FilterCondition.class, q);

        for (FilterConditionModel model : filterConditions) {
            outEntities.add(getOrCreateFilterConditionEntity(model.getField(), model.getCondition(), model.getValue(), model.isInverted(), filterModel));
        }

        for(FilterCondition filterCondition : fcs) {
            if(!outEntities.contains(filterCondition)) {
                ao.delete(filterCondition);
            }
        }
        ao.flushAll();

        List<FilterConditionModel> out = new ArrayList<FilterConditionModel>();

        for(FilterCondition filterCondition : outEntities){
            out.add(new FilterConditionModel(filterCondition));
        }

        return out;
    }

    /**
     * Removes configuration links, project links, issue type links and conditions that point at
     * the filter, then the filter row, so no child row is left referring to a deleted filter. When
     * no filter has the id the loop body never runs and no child rows are deleted.
     */
    public void delete(int id) {
        Query q = Query.select().where("ID = ?", id);
        FilterEntity[] filterEntities = ao.find(FilterEntity.class, q);
        for(FilterEntity filterEntity : filterEntities) {
            Query q1 = Query.select().where("FILTER_ENTITY_ID = ?", id);

            ConfigToFilter[] configToFilters = ao.find(ConfigToFilter.class, q1);
            for(ConfigToFilter configToFilter : configToFilters){
                ao.delete(configToFilter);
                ao.flushAll();
            }

            q1 = Query.select().where("FILTER_ENTITY_ID = ?", id);
            FilterToProject[] filterToProjects = ao.find(FilterToProject.class, q1);
            for(FilterToProject filterToProject : filterToProjects){
                ao.delete(filterToProject);
                ao.flushAll();
            }

            q1 = Query.select().where("FILTER_ENTITY_ID = ?", id);
            FilterToIssueType[] filterToIssueTypes = ao.find(FilterToIssueType.class, q1);
            for(FilterToIssueType filterToIssueType : filterToIssueTypes){
                ao.delete(filterToIssueType);
                ao.flushAll();
            }

            q1 = Query.select().where("FILTER_ENTITY_ID = ?", id);
            FilterCondition[] filterConditions = ao.find(FilterCondition.class, q1);
            for(FilterCondition filterCondition : filterConditions){
                ao.delete(filterCondition);
                ao.flushAll();
            }
            ao.delete(filterEntity);
            ao.flushAll();
        }
    }
}
