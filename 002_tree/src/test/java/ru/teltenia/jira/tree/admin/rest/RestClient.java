package ru.teltenia.jira.tree.admin.rest;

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
 * as the admin.
 */
final class RestClient {
    static final String REST = "/rest/treecf/1.0/admin/";
    final Host host;

    RestClient() throws Exception {
        host = Host.start(0, Paths.get(System.getProperty("standin.data")), Paths.get(System.getProperty("plugin.dir")));
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        JsonArray array() {
            return JsonParser.parseString(body).getAsJsonArray();
        }
    }

    Reply get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    /** POST of a JSON body. */
    Reply post(String path, String json) throws IOException {
        return send("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** POST of multipart/form-data: part names and contents in turn. */
    Reply multipart(String path, String... parts) throws IOException {
        String boundary = "----part" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
                    .append('"').append(parts[i].equals("xml") ? "; filename=\"schema.xml\"\r\nContent-Type: text/xml" : "")
                    .append("\r\n\r\n").append(parts[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply send(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(host.baseUrl() + REST + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    void stop() throws Exception {
        host.stop();
    }
}
