package ru.teltenia.jira.fsync;

import static org.junit.Assert.fail;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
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
 * The stand-in host and its parts that users act through: its Java API, and HTTP as a browser
 * would. The plugin's classes live in its own class loader, so its services and models are
 * reached by name.
 */
public final class FsyncHost {
    static final String PLUGIN = "ru.teltenia.jira.fsync";
    static final Path DATA = Paths.get(System.getProperty("standin.data"));
    static final Path PLUGIN_DIR = Paths.get(System.getProperty("plugin.dir"));
    public final Host host;
    final HostIssues issues;
    final HostComments comments;
    final HostAttachments attachments;
    final HostLinks links;
    final HostEventPublisher events;
    final HostUser alice;
    final HostUser bob;

    /** The host with this plugin loaded from its build output. */
    public FsyncHost() throws Exception {
        this(Host.start(0, DATA, PLUGIN_DIR));
    }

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
    public Object service(String name) throws ClassNotFoundException {
        return plugin().component(pluginClass("services." + name));
    }

    /** Calls the public method of that name and argument count. */
    public static Object call(Object target, String method, Object... args) throws Exception {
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

    public static final class Page {
        public final int status;
        public final String body;
        public final String location;

        Page(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    /** GET as the admin; the path is relative to the base URL. */
    public Page get(String path) throws IOException {
        return request("admin", path, null);
    }

    /** POST of a form as the admin: names and values in turn. */
    public Page post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return request("admin", path, body.toString());
    }

    /** A request as the user (password = user name in the sample data; null: anonymous). */
    public Page request(String user, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(host.baseUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (user != null) {
            String token = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Authorization", "Basic " + token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Page(status, body, c.getHeaderField("Location"));
    }
}
