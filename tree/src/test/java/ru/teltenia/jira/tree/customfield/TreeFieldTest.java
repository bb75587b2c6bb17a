/*
 * Exercises the tree custom field on issues through the host's issue, view and component services,
 * after building one schema "Things" over REST in start. That schema has Hardware/Disk/SSD and
 * Software/Old, with Old made non-selectable, and is assigned to context 10103. All tests share
 * the static host, option ids and issue values. Some tests rewrite the context parameters, the
 * config default or ALPHA issue values, and each test sets the parameters it asserts on before
 * using them. The tests cover editing and rendering, stored values and the change log, rejected
 * input, defaults, REST-style updates, JSON and edit metadata, export, project import, and the
 * plugin's schema manager service reached by reflection.
 */
package ru.teltenia.jira.tree.customfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jira.standin.HostFieldViews;
import jira.standin.HostIssues;
import jira.standin.HostUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.GenericValue;

import ru.teltenia.jira.tree.admin.rest.RestClient;

/** The tree field on issues of the stand-in host, used as a user would. */
public class TreeFieldTest {
    /**
     * Used as the edit form key, the HTML name and id, and the key in update JSON.
     */
    private static final String CF = "customfield_10102";
    private static RestClient rest;
    private static HostIssues issues;
    private static HostFieldViews views;
    private static CustomField category;
    private static HostUser admin, alice;
    /**
     * Option ids returned by the REST client; tests build expected HTML and JSON from them.
     */
    private static int schema, hardware, disk, ssd, software, old;

    @BeforeClass
    public static void start() throws Exception {
        rest = new RestClient();
        // The cast reaches edit, create and changeGroups, which are not on IssueManager.
        issues = (HostIssues) rest.host.component(IssueManager.class);
        views = rest.host.component(HostFieldViews.class);
        category = rest.host.component(CustomFieldManager.class).getCustomFieldObject(CF);
        admin = rest.host.users().get("admin");
        alice = rest.host.users().get("alice");
        schema = rest.schema("Things");
        // Each option's parent is an id returned just before, so the creation order must stay
        // root-first.
        hardware = rest.option(schema, 0, "Hardware").get("id").getAsInt();
        disk = rest.option(schema, hardware, "Disk").get("id").getAsInt();
        ssd = rest.option(schema, disk, "SSD").get("id").getAsInt();
        software = rest.option(schema, 0, "Software").get("id").getAsInt();
        old = rest.option(schema, software, "Old").get("id").getAsInt();
        // Old stays in the tree but is not selectable; editAndView expects it rendered disabled,
        // and values expects it dropped from stored values and defaults.
        rest.post("option/mark", "{\"ids\":[" + old + "],\"selectable\":false}");
        // Without this assignment the context has no schema and edits fail as they do for BETA.
        rest.post("context/assign/10103/" + schema, "{}");
    }

    @AfterClass
    public static void stop() throws Exception {
        rest.stop();
    }

    private static Map<String, String> edit(HostUser user, String key, Object... values) {
        String[] input = new String[values.length];
        // String.valueOf lets callers mix option ids (ints, including -1 for none) and names in
        // one edit; an int 42 becomes "42".
        for (int i = 0; i < values.length; i++) input[i] = String.valueOf(values[i]);
        // Returns the field errors; an empty map means the edit was stored.
        return issues.edit(user, key, Map.of(CF, input)).getErrors();
    }

    /** The field's value on the issue as option paths, null when none. */
    private static List<String> value(String key) {
        Collection<?> value = (Collection<?>) issues.getIssueObject(key).getCustomFieldValue(category);
        // Elements are turned into text with toString, which the assertions expect to be option
        // paths such as "Hardware/Disk".
        return value == null ? null : value.stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static void context(String params) throws Exception {
        // Parameters stay on the context after the call, so a later test sees whatever was last
        // posted.
        rest.post("context/params/10103", params);
    }

    @Test
    public void editAndView() throws Exception {
        // With both flags off the edit view is an indented multi-select: two non-breaking spaces
        // per depth (Disk two, SSD four), the stored option selected.
        context("{\"showPath\":false,\"restTree\":false}");
        assertEquals(Map.of(), edit(alice, "ALPHA-1", disk));
        String html = views.html(alice, "ALPHA-1", CF, "edit");
        assertTrue(html, html.contains("<select name=\"customfield_10102\" id=\"customfield_10102\" multiple"));
        assertTrue(html, html.contains("<option value=\"" + hardware + "\">Hardware</option><option value=\"" + disk
                + "\" selected>&nbsp;&nbsp;Disk</option><option value=\"" + ssd + "\">&nbsp;&nbsp;&nbsp;&nbsp;SSD</option>"));
        assertTrue(html, html.contains("<option value=\"" + old + "\" disabled>&nbsp;&nbsp;Old</option>"));
        assertEquals("Disk", views.html(alice, "ALPHA-1", CF, "view").trim());
        // Turning on showPath and restTree switches the edit view to checkboxes labelled with full
        // paths, and the view shows the path.
        context("{\"showPath\":true,\"restTree\":true}");
        html = views.html(alice, "ALPHA-1", CF, "edit");
        assertFalse(html, html.contains("<select"));
        assertTrue(html, html.contains("<input type=\"checkbox\" name=\"customfield_10102\" value=\"" + disk + "\" checked> Hardware/Disk"));
        assertEquals("Hardware/Disk", views.html(alice, "ALPHA-1", CF, "view").trim());
        // BETA's context has no schema: the field is flagged invalid; only admins get the configure link.
        html = views.html(admin, "BETA-1", CF, "edit");
        assertTrue(html, html.contains("This field has no tree schema for this context. <a href=\"" + rest.host.baseUrl()
                + "/plugins/servlet/treecf/contexts?hl=10104\">Configure</a>"));
        // The same invalid-field notice for a non-admin carries no link at all.
        assertFalse(views.html(alice, "BETA-1", CF, "edit").contains("<a "));
    }

    @Test
    public void values() throws Exception {
        // An id and a name in one edit resolve to two options, stored in the order given.
        assertEquals(Map.of(), edit(alice, "ALPHA-1", disk, "Software"));
        assertEquals(List.of("Hardware/Disk", "Software"), value("ALPHA-1"));
        List<GenericValue> groups = issues.changeGroups(10000L);
        // The newest change group's first item records option ids as newvalue and paths joined by
        // commas as newstring.
        GenericValue item = groups.get(groups.size() - 1).getRelated("ChildChangeItem").get(0);
        assertEquals("Category [" + disk + ", " + software + "] Hardware/Disk,Software", item.getString("field") + " "
                + item.getString("newvalue") + " " + item.getString("newstring"));
        // Errors leave the value as it was.
        assertEquals(Map.of(CF, "Invalid value '99999' passed for custom field 'Category'."), edit(alice, "ALPHA-1", 99999));
        assertEquals(Map.of(CF, "Invalid value 'Nowhere' passed for custom field 'Category'."), edit(alice, "ALPHA-1", "Nowhere"));
        assertEquals(Map.of(CF, "None cannot be chosen together with other values."), edit(alice, "ALPHA-1", -1, hardware));
        assertEquals(Map.of(CF, "The field 'Category' has no tree schema for this context."), edit(alice, "BETA-1", "Disk"));
        assertEquals(List.of("Hardware/Disk", "Software"), value("ALPHA-1"));
        // The same value again logs nothing; a non-selectable option is not stored; none clears.
        edit(alice, "ALPHA-1", software, "Disk");
        assertEquals(List.of(), issues.changeGroups(10000L).get(groups.size()).getRelated("ChildChangeItem"));
        // Old plus Hardware gives no error: the non-selectable option is just left out of the
        // stored value.
        assertEquals(Map.of(), edit(alice, "ALPHA-1", old, hardware));
        assertEquals(List.of("Hardware"), value("ALPHA-1"));
        // -1 alone means none and clears the field, so value returns null, not an empty list.
        assertEquals(Map.of(), edit(alice, "ALPHA-1", -1));
        assertNull(value("ALPHA-1"));
        // The default value of the config is stored, read, and given to new issues.
        assertEquals(Map.of(), views.setDefault(admin, CF, 10103, "SSD", "" + old).getErrors());
        Issue created = issues.create(alice, "ALPHA", "10000", "New", null);
        assertEquals(List.of("Hardware/Disk/SSD"), value(created.getKey()));
    }

    @Test
    public void restAndExport() throws Exception {
        // A "set" operation can name options by id or by name in the same list.
        assertEquals(Map.of(), views.update(alice, "ALPHA-2", "{\"" + CF + "\":[{\"set\":[{\"id\":\"" + disk + "\"},{\"name\":\"Software\"}]}]}").getErrors());
        assertEquals(List.of("Hardware/Disk", "Software"), value("ALPHA-2"));
        // add and remove apply in one update: Hardware joins, Disk leaves, Software stays.
        views.update(alice, "ALPHA-2", "{\"" + CF + "\":[{\"add\":{\"name\":\"Hardware\"}},{\"remove\":{\"id\":" + disk + "}}]}");
        assertEquals(List.of("Hardware", "Software"), value("ALPHA-2"));
        assertEquals(Map.of(CF, "No option found for the name Nowhere."), views.update(alice, "ALPHA-2", "{\"" + CF + "\":[{\"add\":{\"name\":\"Nowhere\"}}]}").getErrors());
        assertEquals(List.of("Hardware", "Software"), value("ALPHA-2"));
        // The first value's JSON carries name, id and a self URL built from the host's base URL
        // and the option id.
        JsonObject json = JsonParser.parseString(views.json(alice, "ALPHA-2", CF)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Hardware " + hardware + " " + rest.host.baseUrl() + "/rest/treecf/1.0/option/" + hardware, json.get("name").getAsString()
                + " " + json.get("id").getAsString() + " " + json.get("self").getAsString());
        // A context without a schema renders its JSON value as the literal null.
        assertEquals("null", views.json(alice, "BETA-1", CF));
        views.setDefault(admin, CF, 10103, "Disk");
        JsonObject meta = JsonParser.parseString(views.editMeta(alice, "ALPHA-2", CF)).getAsJsonObject();
        assertEquals("{\"type\":\"array\",\"items\":\"treeOption\",\"custom\":\"ru.teltenia.jira.tree-customfield:tree-multi-customfield\",\"customId\":10102}",
                meta.get("schema").toString());
        // allowedValues lists only the root options, while defaultValue holds the config default
        // just set.
        assertEquals("Hardware Software", names(meta, "allowedValues"));
        assertEquals("Disk", names(meta, "defaultValue"));
        context("{\"showPath\":false}");
        // The export order differs from the input order (SSD, Software, Hardware) and from the
        // tree order.
        edit(alice, "ALPHA-2", "SSD", software, "Hardware");
        assertEquals(List.of("Hardware", "Software", "SSD"), views.export(alice, "ALPHA-2", CF));
        context("{\"showPath\":true}");
        assertEquals(List.of("Hardware", "Hardware/Disk/SSD", "Software"), views.export(alice, "ALPHA-2", CF));
        // Project import: old option ids map to new ones through the option mapper.
        ProjectImportMapper mapper = new ProjectImportMapper();
        // Old id 777 maps to Disk; importing 777 then gives no errors, records 777 as a required
        // old id and replaces the whole value.
        mapper.getCustomFieldOptionMapper().mapValue("777", "" + disk);
        assertEquals(List.of(), new ArrayList<>(views.importValues(mapper, "ALPHA-2", CF, "777")));
        assertTrue(mapper.getCustomFieldOptionMapper().getRequiredOldIds().contains("777"));
        assertEquals(List.of("Hardware/Disk"), value("ALPHA-2"));
        // 778 has no mapping: one error comes back and the value stays as the 777 import left it.
        assertEquals(1, views.importValues(mapper, "ALPHA-2", CF, "778").size());
        assertEquals(List.of("Hardware/Disk"), value("ALPHA-2"));
    }

    private static String names(JsonObject meta, String key) {
        List<String> out = new ArrayList<>();
        // Each element of the array under key must be an object with a "name" member; the names
        // are joined by single spaces.
        meta.getAsJsonArray(key).forEach(o -> out.add(o.getAsJsonObject().get("name").getAsString()));
        return String.join(" ", out);
    }

    @Test
    public void schemaManagerService() throws Exception {
        // The copy is a second schema with the same names, so name lookups below find two Disk
        // options.
        int copy = rest.importXml("Things copy", rest.export(schema));
        // Another plugin reaches the exported service through the host, under the tree plugin's interface.
        Class<?> type = rest.host.plugin("ru.teltenia.jira.tree-customfield").loader.loadClass("ru.teltenia.jira.tree.manager.TreeSchemaManager");
        Object manager = rest.host.component(type);
        assertEquals("Things", call(call(manager, "getSchema", schema), "getName"));
        Object scheme = rest.host.component(FieldConfigSchemeManager.class).getRelevantConfigScheme(issues.getIssueObject("ALPHA-1").getProjectObject(), category);
        assertEquals(schema, call(call(call(manager, "getContext", scheme), "getSchema"), "getId"));
        assertEquals(1, ((List<?>) call(manager, "findContexts", category)).size());
        assertEquals("Hardware/Disk", call(call(manager, "getOptionById", disk), "getPath"));
        assertEquals(disk, call(call(manager, "getOptionByName", call(manager, "getSchema", schema), "Disk"), "getId"));
        // Searching by name across schemas, with limit 10 and offset 0, finds one Disk per schema.
        assertEquals(2, ((List<?>) call(manager, "findOptionByName", "Disk", 10, 0)).size());
        List<?> prefixed = (List<?>) call(manager, "findOptionByPrefix", List.of(copy), "Dis", 10);
        assertEquals(copy, call(prefixed.get(0), "getSchemaId"));
        // The original Disk id maps onto the copy: same path, the copy's schema id, a different
        // option id.
        Object mapped = call(manager, "getValidOption", copy, "" + disk);
        assertEquals(List.of(copy, "Hardware/Disk", true), List.of(call(mapped, "getSchemaId"), call(mapped, "getPath"), !call(mapped, "getId").equals(disk)));
        // Ids given as a String and as an Integer both resolve in the copy; toString of the result
        // lists paths.
        assertEquals("[Hardware/Disk, Software]", call(manager, "getValidOptions", copy, List.of("" + disk, software)).toString());
    }

    /** Calls the public method of the name whose parameters take the arguments (the service's classes are the plugin's own). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods order is not defined, so when two public overloads both fit the arguments the
        // one invoked is not fixed.
        for (Method m : target.getClass().getMethods()) {
            boolean fits = m.getName().equals(name) && m.getParameterCount() == args.length;
            // wrap turns a primitive parameter type into its box, so an Integer argument fits an
            // int parameter; a null argument never fits, because isInstance(null) is false.
            for (int i = 0; fits && i < args.length; i++) fits = MethodType.methodType(m.getParameterTypes()[i]).wrap().returnType().isInstance(args[i]);
            if (fits) return m.invoke(target, args);
        }
        // Reached when no public method has that name, arity and argument types.
        throw new NoSuchMethodException(name);
    }
}
