package ru.teltenia.jira.fsync;

import static org.junit.Assert.fail;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import jira.standin.Host;
import jira.standin.HostAttachments;
import jira.standin.HostComments;
import jira.standin.HostEventPublisher;
import jira.standin.HostIssues;
import jira.standin.HostLinks;
import jira.standin.HostUser;
import jira.standin.Plugin;

/**
 * The stand-in host and its parts that users act through. The plugin's classes live in its own
 * class loader, so its services and models are reached by name.
 */
final class FsyncHost {
    static final String PLUGIN = "ru.teltenia.jira.fsync";
    static final Path DATA = Paths.get(System.getProperty("standin.data"));
    static final Path PLUGIN_DIR = Paths.get(System.getProperty("plugin.dir"));
    final Host host;
    final HostIssues issues;
    final HostComments comments;
    final HostAttachments attachments;
    final HostLinks links;
    final HostEventPublisher events;
    final HostUser alice;
    final HostUser bob;

    FsyncHost(Host host) {
        this.host = host;
        issues = (HostIssues) host.component(IssueManager.class);
        comments = (HostComments) host.component(CommentManager.class);
        attachments = (HostAttachments) host.component(AttachmentManager.class);
        links = (HostLinks) host.component(IssueLinkManager.class);
        events = (HostEventPublisher) host.component(EventPublisher.class);
        alice = host.users().get("alice");
        bob = host.users().get("bob");
    }

    Plugin plugin() {
        return host.plugin(PLUGIN);
    }

    Class<?> pluginClass(String name) throws ClassNotFoundException {
        return plugin().loader.loadClass("ru.teltenia.jira.fsync." + name);
    }

    /** The plugin's service by simple class name. */
    Object service(String name) throws ClassNotFoundException {
        return plugin().component(pluginClass("services." + name));
    }

    /** Calls the public method of that name and argument count. */
    static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            Thread.sleep(20);
        }
    }
}
