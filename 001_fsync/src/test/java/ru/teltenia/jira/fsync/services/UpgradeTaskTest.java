package ru.teltenia.jira.fsync.services;

import static org.junit.Assert.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.List;

import javax.sql.DataSource;

import jira.standin.AoStore;
import net.java.ao.DBParam;
import org.junit.Test;

import ru.teltenia.jira.fsync.db.v1.UpgradeTask;
import ru.teltenia.jira.fsync.db.v1.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.db.v1.entities.ConfigToProject;
import ru.teltenia.jira.fsync.db.v1.entities.FilterToProject;
import ru.teltenia.jira.fsync.db.v1.entities.IssueTypeEntity;
import ru.teltenia.jira.fsync.db.v1.entities.ProjectEntity;
import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.FilterEntity;

/** F19: the v1 upgrade copies ids from the old link rows, and runs once per store. */
public class UpgradeTaskTest {
    @Test
    public void upgradeCopiesOldLinkIdsOnce() {
        DataSource db = AoTestSupport.database();
        AoStore old = new AoStore(db, "AO_TEST");
        old.migrate(ConfigToProject.class, ConfigToIssueType.class, FilterToProject.class);
        ConfigEntity config = old.create(ConfigEntity.class);
        FilterEntity filter = old.create(FilterEntity.class);
        ProjectEntity project = old.create(ProjectEntity.class, new DBParam("PROJECT_ID", 10100L));
        IssueTypeEntity type = old.create(IssueTypeEntity.class, new DBParam("ISSUE_TYPE_ID", "3"));
        old.create(ConfigToProject.class, new DBParam("PROJECT_ENTITY_ID", project), new DBParam("CONFIG_ENTITY_ID", config));
        old.create(ConfigToIssueType.class, new DBParam("ISSUE_TYPE_ENTITY_ID", type), new DBParam("CONFIG_ENTITY_ID", config));
        old.create(FilterToProject.class, new DBParam("PROJECT_ENTITY_ID", project), new DBParam("FILTER_ENTITY_ID", filter));

        AoStore ao = new AoStore(db, "AO_TEST");
        ao.upgradeAndMigrate(List.of(new UpgradeTask()), AoTestSupport.ENTITIES);

        assertEquals(10100L, (long) ao.find(ru.teltenia.jira.fsync.entities.ConfigToProject.class)[0].getProjectId());
        assertEquals("3", ao.find(ru.teltenia.jira.fsync.entities.ConfigToIssueType.class)[0].getIssueTypeId());
        assertEquals(10100L, (long) ao.find(ru.teltenia.jira.fsync.entities.FilterToProject.class)[0].getProjectId());
        assertEquals(config, ao.find(ru.teltenia.jira.fsync.entities.ConfigToProject.class)[0].getConfigEntity());

        int[] runs = {0};
        ActiveObjectsUpgradeTask counting = new ActiveObjectsUpgradeTask() {
            public ModelVersion getModelVersion() {
                return ModelVersion.valueOf("1");
            }

            public void upgrade(ModelVersion current, ActiveObjects store) {
                runs[0]++;
            }
        };
        new AoStore(db, "AO_TEST").upgradeAndMigrate(List.of(counting), AoTestSupport.ENTITIES);
        assertEquals(0, runs[0]);
    }
}
