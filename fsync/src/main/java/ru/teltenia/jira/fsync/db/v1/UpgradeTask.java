/*
 * Active Objects upgrade to model version 1 that copies each link row's project or issue type id
 * from its referenced ProjectEntity or IssueTypeEntity into a plain id column on the same row. The
 * v1 entity interfaces declare both the old reference and the new id column, so the row can be
 * read and written in one pass. Config link tables are migrated and copied first, then filter link
 * tables, with a flush after each group.
 */
package ru.teltenia.jira.fsync.db.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import ru.teltenia.jira.fsync.db.v1.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.db.v1.entities.ConfigToProject;
import ru.teltenia.jira.fsync.db.v1.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.db.v1.entities.FilterToProject;
import ru.teltenia.jira.fsync.db.v1.entities.IssueTypeEntity;
import ru.teltenia.jira.fsync.db.v1.entities.ProjectEntity;

public class UpgradeTask implements ActiveObjectsUpgradeTask {
    @Override
    public ModelVersion getModelVersion() {
        // The upgrade runs its copy only when the stored model version is older than this value.
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        // Copy project and issue type ids from the old link entities into plain id columns
        if (getModelVersion().isNewerThan(modelVersion)) {
            // The schema must be migrated before find, so that both the reference column and the
            // new id column exist when rows are read and saved.
            ao.migrate(ConfigToProject.class, ConfigToIssueType.class);
            ConfigToProject[] configToProjects = ao.find(ConfigToProject.class);
            for (ConfigToProject configToProject : configToProjects) {
                ProjectEntity projectEntity = configToProject.getProjectEntity();
                // Rows with no referenced project keep a null project id; nothing else is written
                // for them.
                if (projectEntity != null) {
                    configToProject.setProjectId(projectEntity.getProjectId());
                    configToProject.save();
                }
            }
            ConfigToIssueType[] configToIssueTypes = ao.find(ConfigToIssueType.class);
            for (ConfigToIssueType configToIssueType : configToIssueTypes) {
                IssueTypeEntity issueTypeEntity = configToIssueType.getIssueTypeEntity();
                if (issueTypeEntity != null) {
                    configToIssueType.setIssueTypeId(issueTypeEntity.getIssueTypeId());
                    configToIssueType.save();
                }
            }
            // Flushes cached entity values before the filter link tables are migrated and read.
            ao.flushAll();
            // Filter link tables get the same copy as the config ones; for example, a
            // FilterToProject row whose ProjectEntity holds project id 10000 is saved with
            // projectId 10000.
            ao.migrate(FilterToProject.class, FilterToIssueType.class);
            FilterToProject[] filterToProjects = ao.find(FilterToProject.class);
            for (FilterToProject filterToProject : filterToProjects) {
                ProjectEntity projectEntity = filterToProject.getProjectEntity();
                if (projectEntity != null) {
                    filterToProject.setProjectId(projectEntity.getProjectId());
                    filterToProject.save();
                }
            }
            FilterToIssueType[] filterToIssueTypes = ao.find(FilterToIssueType.class);
            for (FilterToIssueType filterToIssueType : filterToIssueTypes) {
                IssueTypeEntity issueTypeEntity = filterToIssueType.getIssueTypeEntity();
                if (issueTypeEntity != null) {
                    filterToIssueType.setIssueTypeId(issueTypeEntity.getIssueTypeId());
                    filterToIssueType.save();
                }
            }
            ao.flushAll();
        }
    }
}
