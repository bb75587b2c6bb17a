/*
 * Base for services that turn an issue type id or project id into its stored entity, creating that
 * entity on first use. Both lookups query by the id column and return the first match, or else
 * create, save and flush a new entity; the class carries @Transactional.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Query;

import ru.teltenia.jira.fsync.entities.IssueTypeEntity;
import ru.teltenia.jira.fsync.entities.ProjectEntity;

@Transactional
class AbstractPITService {

    final ActiveObjects ao;

    AbstractPITService(ActiveObjects ao) {
        this.ao = ao;
    }

    IssueTypeEntity getOrCreateIssueTypeEntity(String issueTypeId) {

        final Query query = Query.select();
        query.where("ISSUE_TYPE_ID = ?", issueTypeId);
        IssueTypeEntity[] issueTypeEntities = ao.find(IssueTypeEntity.class, query);

        // No row holds this id yet, so a new entity is created, given the id, saved and flushed
        // before returning.
        if (issueTypeEntities.length == 0) {
            IssueTypeEntity out = ao.create(IssueTypeEntity.class);
            out.setIssueTypeId(issueTypeId);
            out.save();
            ao.flushAll();
            return out;
        } else {
            // When several rows share the id, the first found is returned; the query sets no
            // order.
            return issueTypeEntities[0];
        }

    }

    ProjectEntity getOrCreateProjectEntity(Long projectId) {

        final Query query = Query.select();
        query.where("PROJECT_ID = ?", projectId);
        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class, query);

        // Same create-on-miss path as issue types, keyed by the Long project id.
        if (projectEntities.length == 0) {
            ProjectEntity out = ao.create(ProjectEntity.class);
            out.setProjectId(projectId);
            out.save();
            ao.flushAll();
            return out;
        } else {
            return projectEntities[0];
        }

    }
}
