package ru.teltenia.jira.fsync.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import jira.standin.Host;

/**
 * The stand-in host with this plugin loaded from its build output, reached over HTTP as a browser
 * would. The plugin's own classes live in its class loader, so its services are called by name.
 */
final class Site {
    static final String PLUGIN = "ru.teltenia.jira.fsync";
    final Host host;

    Site() throws Exception {
        host = Host.start(0, Paths.get(System.getProperty("standin.data")), Paths.get(System.getProperty("plugin.dir")));
    }

    static final class Page {
        final int status;
        final String body;
        final String location;

        Page(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    /** GET as the admin; the path is relative to the base URL. */
    Page get(String path) throws IOException {
        return request("admin", path, null);
    }

    /** POST of a form as the admin: names and values in turn. */
    Page post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return request("admin", path, body.toString());
    }

    /** A request as the user (password = user name in the sample data; null: anonymous). */
    Page request(String user, String path, String form) throws IOException {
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

    /** The plugin's service by simple class name (package ru.teltenia.jira.fsync.services). */
    Object service(String name) throws ClassNotFoundException {
        var plugin = host.plugin(PLUGIN);
        return plugin.component(plugin.loader.loadClass("ru.teltenia.jira.fsync.services." + name));
    }

    /** Calls the public method of that name and argument count. */
    static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    void stop() throws Exception {
        host.stop();
    }
}
