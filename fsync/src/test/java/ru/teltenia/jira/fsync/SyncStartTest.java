/*
 * Starts the host with the plugin and checks what the plugin sets up when it starts and takes down
 * when it stops. The first test looks for one "Synchronized" event type built on the issue-updated
 * template, and for a SyncFieldsListener that is registered with the host's event publisher and is
 * gone after stop. The second test writes a store in the older shape by hand before the plugin is
 * loaded. It then reads the config and the filter back through the plugin's services, to show that
 * plugin start carried the project and issue type links over.
 */
package ru.teltenia.jira.fsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jira.standin.AoStore;
import jira.standin.Host;
import net.java.ao.DBParam;
import org.junit.Test;

import ru.teltenia.jira.fsync.db.v1.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.db.v1.entities.ConfigToProject;
import ru.teltenia.jira.fsync.db.v1.entities.FilterToProject;
import ru.teltenia.jira.fsync.db.v1.entities.IssueTypeEntity;
import ru.teltenia.jira.fsync.db.v1.entities.ProjectEntity;
import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.FilterEntity;

/** What the plugin does when the host starts and stops it. */
public class SyncStartTest {
    @Test
    public void listenerRegistersCreatesTheSyncEventTypeAndUnregisters() throws Exception {
        FsyncHost site = new FsyncHost();
        List<EventType> types;
        List<Object> listeners;
        // The event types and listeners are read while the host runs and kept in locals, so the
        // assertions after the finally block can compare them with the state after stop.
        try {
            types = site.host.component(EventTypeManager.class).getEventTypes().stream()
                    .filter(t -> t.getName().equals("Synchronized")).collect(Collectors.toList());
            // The listener class comes from the plugin's own class loader, so its instances are
            // picked out with isInstance on the loaded class and not with a class literal.
            listeners = site.events.listeners().stream().filter(site.pluginClass("SyncFieldsListener")::isInstance)
                    .collect(Collectors.toList());
        } finally {
            // The host is stopped even when a lookup throws; the assertions below then see the
            // publisher as it is after shutdown.
            site.host.stop();
        }
        assertEquals(1, types.size());
        assertEquals(EventType.ISSUE_UPDATED_ID, types.get(0).getTemplateId());
        assertEquals(1, listeners.size());
        // The very instance found while running must no longer be registered, which shows that
        // stopping the plugin unregistered it.
        assertFalse(site.events.listeners().contains(listeners.get(0)));
    }

    /** A store kept in the old shape (links to project and issue type rows) is upgraded when the plugin starts. */
    @Test
    public void oldStoreIsUpgradedWhenThePluginStarts() throws Exception {
        // Started without the plugin directory, so nothing can upgrade the store while the
        // old-shaped rows are written.
        Host host = Host.start(0, FsyncHost.DATA);
        try {
            AoStore old = host.store(FsyncHost.PLUGIN);
            // Creates the old join tables, so the rows below can tie config, filter, project and
            // issue type together the old way.
            old.migrate(ConfigToProject.class, ConfigToIssueType.class, FilterToProject.class);
            ConfigEntity config = old.create(ConfigEntity.class, new DBParam("NAME", "Old"), new DBParam("ENABLED", true));
            FilterEntity filter = old.create(FilterEntity.class, new DBParam("NAME", "Old filter"));
            ProjectEntity project = old.create(ProjectEntity.class, new DBParam("PROJECT_ID", 10000L));
            IssueTypeEntity type = old.create(IssueTypeEntity.class, new DBParam("ISSUE_TYPE_ID", "10000"));
            old.create(ConfigToProject.class, new DBParam("PROJECT_ENTITY_ID", project), new DBParam("CONFIG_ENTITY_ID", config));
            old.create(ConfigToIssueType.class, new DBParam("ISSUE_TYPE_ENTITY_ID", type), new DBParam("CONFIG_ENTITY_ID", config));
            old.create(FilterToProject.class, new DBParam("PROJECT_ENTITY_ID", project), new DBParam("FILTER_ENTITY_ID", filter));
            // These checks confirm that the old many-to-many links resolve before the upgrade, so
            // a later failure points at the upgrade and not at this setup.
            assertEquals(List.of(config), List.of(project.getConfigEntities()));
            assertEquals(List.of(config), List.of(type.getConfigEntities()));

            FsyncHost site = new FsyncHost(host);
            // Loading the plugin now runs its start-up handling against the rows written above.
            host.load(FsyncHost.PLUGIN_DIR);
            // The config is looked up through an issue, so getting "Old" back shows that the
            // project and issue type links survived.
            List<?> configs = (List<?>) FsyncHost.call(site.service("ConfigService"), "getConfigModels", site.issues.getIssueObject("ALPHA-1"));
            assertEquals("Old", FsyncHost.call(configs.get(0), "getName"));
            Object filterModel = FsyncHost.call(site.service("FilterService"), "getFilterModel", filter.getID());
            // After the upgrade the filter's project link comes back as a set of plain project
            // ids.
            assertEquals(Set.of(10000L), FsyncHost.call(filterModel, "getProjectIds"));
        } finally {
            host.stop();
        }
    }
}
