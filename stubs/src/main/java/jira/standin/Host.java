// The stand-in host: data, built-in components, the loaded plugins and the HTTP server; the Java API tests use.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.jql.context.FieldConfigSchemeClauseContextUtil;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.springframework.context.support.GenericApplicationContext;

public class Host {
    /**
     * Shared by every Host in the JVM, so each host's in-memory database gets a distinct name.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    final GenericApplicationContext context = new GenericApplicationContext();
    final DataSource database = AoStore.memoryDatabase("standin" + DATABASES.incrementAndGet());
    final DataFile data;
    final I18n i18n;
    final Users users;
    private final List<Plugin> plugins = new ArrayList<>();
    private final HostScheduler scheduler = new HostScheduler();
    private final HostHome home;
    private final WebServer web;

    private Host(int port, Path dataFile) throws Exception {
        data = DataFile.read(dataFile);
        i18n = new I18n();
        users = new Users(data);
        home = new HostHome();
        context.refresh();
        web = new WebServer(this, port);
    }

    /** Starts the host on localhost:port (0: any free port) with the data file and the plugins (jars or class dirs). */
    public static Host start(int port, Path dataFile, Path... pluginLocations) throws Exception {
        Host host = new Host(port, dataFile);
        host.registerComponents();
        for (Path location : pluginLocations) host.load(location);
        host.web.start();
        return host;
    }

    /** Loads and starts a plugin (jar or classes directory), before or after the host has started. */
    public Plugin load(Path location) throws Exception {
        Plugin plugin = new Plugin(this, location);
        plugins.add(plugin);
        plugin.start(this);
        web.add(plugin);
        return plugin;
    }

    /** The ActiveObjects store that the plugin of the key has (or will have) in the host's database. */
    public AoStore store(String pluginKey) {
        // Each call makes a new AoStore over the host's one database, so it can be had before the
        // plugin of that key is loaded.
        return new AoStore(database, AoStore.prefixFor(pluginKey));
    }

    private void registerComponents() {
        register(users, UserManager.class, JiraAuthenticationContext.class);
        register(i18n, I18nResolver.class, I18nHelper.BeanFactory.class);
        register(new HostUrls(this), JiraBaseUrls.class);
        register(new HostAvatarService(), AvatarService.class);
        HostEventPublisher events = new HostEventPublisher();
        register(events, EventPublisher.class);
        register(new HostEventTypeManager(), EventTypeManager.class);
        HostConstants constants = new HostConstants(data);
        register(constants, ConstantsManager.class);
        HostProjects projects = new HostProjects(data);
        register(projects, ProjectManager.class);
        HostFields fields = new HostFields(data);
        register(fields, FieldManager.class, CustomFieldManager.class);
        HostOptions options = new HostOptions(data);
        register(options, OptionsManager.class);
        HostIssues issues = new HostIssues(data, projects, constants, users, fields, options, events);
        register(issues, IssueManager.class);
        HostSearch search = new HostSearch(issues, constants, fields);
        register(search, SearchService.class);
        register(new HostLinks(data, issues, events, users), IssueLinkManager.class);
        HostComments comments = new HostComments(events, users);
        register(comments, CommentManager.class, CommentPropertyService.class);
        register(new HostAttachments(issues, comments, events, users), AttachmentManager.class);
        HostIndexing indexing = new HostIndexing(issues);
        register(indexing, IssueIndexingService.class);
        HostOperands operands = new HostOperands();
        register(operands, JqlOperandResolver.class, HostOperands.class);
        register(new HostSearchers(fields, indexing, operands, search), HostSearchers.class, CustomFieldInputHelper.class,
                FieldVisibilityManager.class);
        register(new OperatorUsageValidator(), OperatorUsageValidator.class);
        register(new FieldConfigSchemeClauseContextUtil(), FieldConfigSchemeClauseContextUtil.class);
        register(new MultiClauseDecoratorContextFactory.Factory(), MultiClauseDecoratorContextFactory.Factory.class);
        register(new HostSchemes(fields, projects), FieldConfigSchemeManager.class);
        register(new HostPermissions(users, projects));
        register(new HostSearchHandlers(fields));
        register(new HostValues(), CustomFieldValuePersister.class);
        register(new HostFieldViews(this), HostFieldViews.class);
        register(scheduler);
        register(home);
    }

    /** Makes a host object a component: for Spring injection by type, and for ComponentAccessor and component() by each given type. */
    void register(Object component, Class<?>... types) {
        // Spring binds each singleton under its class name, so a second component of the same
        // class cannot be registered; Components is static, so a later Host replaces an earlier
        // one's entries by type.
        context.getBeanFactory().registerSingleton(component.getClass().getName(), component);
        for (Class<?> type : types) {
            @SuppressWarnings("unchecked") Class<Object> t = (Class<Object>) type;
            Components.put(t, component);
        }
    }

    /** The base URL, e.g. http://localhost:2990/jira. */
    public String baseUrl() {
        return "http://localhost:" + web.port() + WebServer.CONTEXT;
    }

    public List<Plugin> plugins() {
        return plugins;
    }

    public Plugin plugin(String key) {
        // Null when no loaded plugin has the key; if two share it, the first loaded wins.
        return plugins.stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
    }

    public Users users() {
        return users;
    }

    /** A host component by type (what ComponentAccessor answers). */
    public <T> T component(Class<T> type) {
        // Null for a type that no register call named.
        return Components.get(type);
    }

    /** Stops the plugins (their components' destroy runs) and the HTTP server. */
    public void stop() throws Exception {
        // Plugins stop in reverse of their load order.
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).stop();
        plugins.clear();
        web.stop();
        scheduler.stop();
        context.close();
        home.delete();
    }
}
