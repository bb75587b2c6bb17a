// The host's data file (JSON, read with Gson): users, constants, projects, custom fields, issues and links.
package jira.standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataFile {
    public List<User> users = new ArrayList<>();
    public List<Constant> issueTypes = new ArrayList<>();
    public List<Constant> priorities = new ArrayList<>();
    public List<Constant> statuses = new ArrayList<>();
    public List<Constant> resolutions = new ArrayList<>();
    public List<LinkType> linkTypes = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
    public List<Issue> issues = new ArrayList<>();
    public List<Link> links = new ArrayList<>();

    public static class User {
        public String name, password, fullName;
        public boolean admin;
    }

    /** Issue type, priority, status or resolution; subTask only for issue types. */
    public static class Constant {
        public String id, name;
        public boolean subTask;
    }

    public static class LinkType {
        public long id;
        public String name, inward, outward;
    }

    public static class Named {
        public long id;
        public String name;
    }

    public static class Project {
        public long id;
        public String key, name;
        public List<Named> versions = new ArrayList<>();
        public List<Named> components = new ArrayList<>();
    }

    /** A custom field; type is the full type key (plugin key ":" module key). */
    public static class CustomField {
        public long id;
        public String name, type, searcher;
        public List<Scheme> schemes = new ArrayList<>();
        public List<String> options = new ArrayList<>();
    }

    /** A field config scheme with its one field config; empty lists mean global. */
    public static class Scheme {
        public long id, configId;
        public String name;
        public List<Long> projects = new ArrayList<>();
        public List<String> issueTypes = new ArrayList<>();
    }

    /** An issue; versions and components by name; security level by id; custom field values by field id ("customfield_N"). */
    public static class Issue {
        public long id;
        public String key, project, type, summary, description, environment, status, priority, resolution;
        public String reporter, assignee, parent, dueDate;
        public Long security;
        public List<String> fixVersions = new ArrayList<>();
        public List<String> affectsVersions = new ArrayList<>();
        public List<String> components = new ArrayList<>();
        public List<String> labels = new ArrayList<>();
        public Map<String, Object> customFields = new LinkedHashMap<>();
    }

    public static class Link {
        public long type;
        public String from, to;
    }

    public static DataFile read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, DataFile.class);
        }
    }
}
