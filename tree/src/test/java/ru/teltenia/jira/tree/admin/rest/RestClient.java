/*
 * Drives the tree plugin's admin REST API inside a host started from the data and plugin
 * directories named by system properties. Every helper funnels into send, which opens one
 * HttpURLConnection per call under the REST prefix and authenticates with Basic credentials that
 * use user as both name and password. The status and body come back in a Reply, and JSON is parsed
 * only when a caller asks. option, export and importXml assert success themselves and return ids
 * or bodies, so tests build a schema first and then options whose parent ids come from earlier
 * replies. stop shuts the host down.
 */
package ru.teltenia.jira.tree.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import jira.standin.Host;

/**
 * The stand-in host with this plugin loaded from its build output; its admin REST reached over HTTP
 * as the user (the admin unless changed; password = user name in the sample data).
 */
public final class RestClient {
    /**
     * Prefix between the host's base URL and each helper's relative path; "schema/create" becomes
     * base + "/rest/treecf/1.0/admin/schema/create".
     */
    static final String REST = "/rest/treecf/1.0/admin/";
    /**
     * Public so tests can reach host components and users through the same running host the REST
     * calls hit.
     */
    public final Host host;
    /**
     * Read on every request in send, so a change takes effect on the next call.
     */
    String user = "admin";

    public RestClient() throws Exception {
        // Both system properties must be set, since Paths.get throws on a null string before the
        // host is started.
        host = Host.start(0, Paths.get(System.getProperty("standin.data")), Paths.get(System.getProperty("plugin.dir")));
    }

    /**
     * Keeps the raw body, so callers can assert on status and body of failing requests too; the
     * parsers run fresh on each call.
     */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        public JsonArray array() {
            return JsonParser.parseString(body).getAsJsonArray();
        }
    }

    public int schema(String name) throws IOException {
        // Does not check the status: a reply without an "id" member fails here with an exception
        // instead of an assertion message.
        return post("schema/create", "{\"name\":\"" + name + "\"}").json().get("id").getAsInt();
    }

    /** Creates an option (parent 0: a root option) and answers the reply. */
    public JsonObject option(int schema, int parent, String name) throws IOException {
        // parentId is only written when parent > 0, so 0 (or any negative value) creates a root
        // option.
        Reply r = post("option/update", "{\"schemaId\":" + schema + ",\"name\":\"" + name + "\""
                + (parent > 0 ? ",\"parentId\":" + parent : "") + "}");
        // The body is the assertion message, so a rejected option shows the server's reply in the
        // failure.
        assertEquals(r.body, 200, r.status);
        return r.json();
    }

    public String export(int schema) throws IOException {
        Reply r = get("schema/export/" + schema);
        assertEquals(200, r.status);
        return r.body;
    }

    /** Imports the XML as a new schema, waits for the job to end and answers the schema id. */
    public int importXml(String name, String xml) throws Exception {
        // The form carries the schema name and the XML as a file part; multipart adds filename and
        // content type for the part named "xml".
        JsonObject out = multipart("schema/import", "name", name, "xml", xml).json();
        // An import that was accepted answers an empty "error" object; the whole reply becomes the
        // failure message otherwise.
        assertEquals(out.toString(), 0, out.getAsJsonObject("error").size());
        String editUrl = out.get("editUrl").getAsString();
        // The id is everything after the first "id=" in editUrl, for example "...?id=42" gives 42,
        // so that parameter must come last.
        int id = Integer.parseInt(editUrl.substring(editUrl.indexOf("id=") + 3));
        waitForImport(id);
        return id;
    }

    public void waitForImport(int id) throws Exception {
        // Polls at most 600 times, 50 ms apart (about 30 seconds plus request time), stopping as
        // soon as the status reply has a "complete" member.
        for (int i = 0; i < 600 && !get("schema/import_status?id=" + id).json().has("complete"); i++) Thread.sleep(50);
        // One more request after the loop turns a timeout into a test failure instead of returning
        // an id whose import is still running.
        assertTrue(get("schema/import_status?id=" + id).json().has("complete"));
    }

    public Reply get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    /** POST of a JSON body. */
    public Reply post(String path, String json) throws IOException {
        return send("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** POST of multipart/form-data: part names and contents in turn. */
    Reply multipart(String path, String... parts) throws IOException {
        // nanoTime gives each request its own boundary; part contents are not checked against it.
        String boundary = "----part" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // Parts come in name/content pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // parts[i + 1].
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
                    .append('"').append(parts[i].equals("xml") ? "; filename=\"schema.xml\"\r\nContent-Type: text/xml" : "")
                    .append("\r\n\r\n").append(parts[i + 1]).append("\r\n");
        }
        // The closing delimiter ends with "--", which marks the last part of the form.
        body.append("--").append(boundary).append("--\r\n");
        return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply send(String method, String path, String type, byte[] body) throws IOException {
        // A new connection per request, so nothing carries over between calls but the user field.
        HttpURLConnection c = (HttpURLConnection) new URL(host.baseUrl() + REST + path).openConnection();
        c.setRequestMethod(method);
        // Credentials are "user:user" in Base64, for example "admin:admin" for the default user.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        // GET passes a null body, so no output stream is opened and no Content-Type is sent.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // Closing the stream finishes the request body before getResponseCode reads the reply.
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        // For codes of 400 and up getInputStream throws, so the error stream is read instead; when
        // it is null the body is the empty string.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public void stop() throws Exception {
        host.stop();
    }
}
