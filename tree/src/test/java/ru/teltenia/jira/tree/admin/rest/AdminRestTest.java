/*
 * Exercises the admin REST resources over HTTP through one RestClient shared by all tests. The
 * client is started once before the tests and stopped after them all. Tests build schemas and
 * options through the resources and read each tree back from its XML export via tree(). Failures
 * are checked two ways: as HTTP status codes, and as field errors inside a 200 reply via error().
 * State carries over between tests, so each one works only on the ids it creates, and contexts
 * restores the user it switches.
 */
package ru.teltenia.jira.tree.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The tree admin REST resources, used over HTTP in the stand-in host. */
public class AdminRestTest {
    /**
     * Shared across tests; schemas made by one test stay for the tests that follow.
     */
    private static RestClient rest;

    @BeforeClass
    public static void start() throws Exception {
        rest = new RestClient();
    }

    @AfterClass
    public static void stop() throws Exception {
        rest.stop();
    }

    /** The schema's options as "path[selectable]" in tree order, read from its export. */
    private static List<String> tree(int schema) throws Exception {
        // Option elements come in document order, which for nested elements is depth first, so the
        // list is in tree order.
        NodeList options = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(rest.export(schema).getBytes(StandardCharsets.UTF_8))).getElementsByTagName("option");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < options.getLength(); i++) {
            Element o = (Element) options.item(i);
            String path = o.getAttribute("name");
            // Climbs through enclosing option elements and puts each name in front: "Cats" inside
            // "Mammals" gives "Mammals/Cats". The climb stops at the first ancestor that is not an
            // option element.
            for (Element p = o; p.getParentNode() instanceof Element && ((Element) p.getParentNode()).getTagName().equals("option"); ) {
                p = (Element) p.getParentNode();
                path = p.getAttribute("name") + "/" + path;
            }
            // Any selectable value other than "true", a missing one included, adds "[-]".
            out.add(path + (o.getAttribute("selectable").equals("true") ? "" : "[-]"));
        }
        return out;
    }

    private static String error(RestClient.Reply r, String key) {
        // Field errors arrive with status 200 and an "error" object keyed by field. The reply body
        // serves as the failure message.
        assertEquals(r.body, 200, r.status);
        return r.json().getAsJsonObject("error").get(key).getAsString();
    }

    @Test
    public void schemas() throws Exception {
        JsonObject created = rest.post("schema/create", "{\"name\":\"Places\"}").json();
        int id = created.get("id").getAsInt();
        assertEquals("Places", created.get("name").getAsString());
        assertTrue(created.get("editUrl").getAsString().endsWith("/jira/plugins/servlet/treecf/schema/edit?id=" + id));
        // A successful create still carries an "error" object, and it is empty.
        assertEquals(0, created.getAsJsonObject("error").size());
        assertEquals("Name is required.", error(rest.post("schema/create", "{\"name\":\"\"}"), "name"));
        assertEquals("Name is required.", error(rest.post("schema/create", "{}"), "name"));
        JsonObject updated = rest.post("schema/update/" + id, "{\"name\":\"Regions\"}").json();
        assertEquals("Regions", updated.get("name").getAsString());
        assertEquals(id, updated.get("id").getAsInt());
        // An update with an empty name fails the same way as a create.
        assertEquals("Name is required.", error(rest.post("schema/update/" + id, "{\"name\":\"\"}"), "name"));
        // The export carries the new name.
        assertTrue(rest.export(id).contains("<schema name=\"Regions\""));
    }

    @Test
    public void exportDiffImport() throws Exception {
        int left = rest.schema("Animals");
        int mammals = rest.option(left, 0, "Mammals").get("id").getAsInt();
        int cats = rest.option(left, mammals, "Cats").get("id").getAsInt();
        int dogs = rest.option(left, mammals, "Dogs").get("id").getAsInt();
        rest.option(left, 0, "Birds");
        // Dogs becomes not selectable, so its entry shows "[-]".
        rest.post("option/mark", "{\"ids\":[" + dogs + "],\"selectable\":false}");
        List<String> tree = List.of("Mammals", "Mammals/Cats", "Mammals/Dogs[-]", "Birds");
        assertEquals(tree, tree(left));

        // Importing left's export under a new name reproduces the same tree, selectable flags
        // included.
        int right = rest.importXml("Animals copy", rest.export(left));
        assertEquals(tree, tree(right));
        String options = rest.export(left).replaceAll("(?s).*?(<option)", "$1");
        assertEquals(options, rest.export(right).replaceAll("(?s).*?(<option)", "$1"));
        assertTrue(rest.export(right).contains("<schema name=\"Animals copy\""));

        // Two equal trees give a diff element with both ids and no added, removed or changed
        // entries.
        String same = rest.get("schema/diff/" + left + "/" + right).body;
        assertTrue(same, same.contains("<diff from=\"" + left + "\" to=\"" + right + "\""));
        assertFalse(same, same.contains("<added") || same.contains("<removed") || same.contains("<changed"));
        rest.option(right, 0, "Fish");
        rest.option(left, 0, "Reptiles");
        // Cats is renamed to Lions in left only. The diff goes from left to right, so it reports
        // right's "Cats" as the name and left's "Lions" as oldName. Fish exists only in right and
        // shows as added; Reptiles exists only in left and shows as removed.
        rest.post("option/update", "{\"id\":" + cats + ",\"schemaId\":" + left + ",\"name\":\"Lions\"}");
        // Dogs is selectable again in left, so right's false shows as the new value and true as
        // the old one.
        rest.post("option/mark", "{\"ids\":[" + dogs + "],\"selectable\":true}");
        String diff = rest.get("schema/diff/" + left + "/" + right).body;
        assertTrue(diff, diff.matches("(?s).*<added [^>]*name=\"Fish\".*"));
        assertTrue(diff, diff.matches("(?s).*<removed [^>]*name=\"Reptiles\".*"));
        assertTrue(diff, diff.matches("(?s).*<changed [^>]*name=\"Cats\" path=\"Mammals/Cats\"[^>]*oldName=\"Lions\".*"));
        assertTrue(diff, diff.matches("(?s).*<changed [^>]*name=\"Dogs\" path=\"Mammals/Dogs\" selectable=\"false\"[^>]*oldSelectable=\"true\".*"));

        // A schema id with no schema gives 404 for export and for either side of a diff.
        assertEquals(404, rest.get("schema/export/9999").status);
        assertEquals(404, rest.get("schema/diff/" + left + "/9999").status);
        assertEquals(404, rest.get("schema/diff/9999/" + left).status);
    }

    @Test
    public void importErrorsAndStatus() throws Exception {
        String valid = "<schema name=\"S\"><option uuid=\"u1\" name=\"One\"/></schema>";
        // The name is checked first; an empty name and a missing one give the same error.
        assertEquals("Name is required.", error(rest.multipart("schema/import", "name", "", "xml", valid), "name"));
        assertEquals("Name is required.", error(rest.multipart("schema/import", "xml", valid), "name"));
        assertEquals("Please select a file.", error(rest.multipart("schema/import", "name", "N"), "xml"));
        // An option without a uuid fails the whole import. The short message goes under "xml" and
        // the parser's detail under "xml_detail".
        RestClient.Reply bad = rest.multipart("schema/import", "name", "N", "xml", "<schema><option name=\"No uuid\"/></schema>");
        assertEquals("The file is not a valid tree schema XML.", error(bad, "xml"));
        assertTrue(error(bad, "xml_detail").contains("has no uuid"));

        // 10 groups of 20 items: 10 + 10 × 20 = 210 options. The test expects this import to be
        // still running when the second one arrives.
        StringBuilder big = new StringBuilder("<schema name=\"Big\">");
        for (int i = 0; i < 10; i++) {
            big.append("<option uuid=\"g").append(i).append("\" name=\"Group ").append(i).append("\">");
            for (int j = 0; j < 20; j++) big.append("<option uuid=\"o").append(i).append('-').append(j).append("\" name=\"Item ").append(j).append("\"/>");
            big.append("</option>");
        }
        JsonObject first = rest.multipart("schema/import", "name", "Big", "xml", big.append("</schema>").toString()).json();
        // Only one import runs at a time; a second request while one runs is refused under
        // "importing".
        assertEquals("running", error(rest.multipart("schema/import", "name", "Second", "xml", valid), "importing"));
        JsonObject status = rest.get("schema/import_status").json();
        assertEquals("Importing schema Big", status.get("label").getAsString());
        assertTrue(status.get("details").getAsString().contains("<td>"));
        String editUrl = first.get("editUrl").getAsString();
        // The new schema id is read from the editUrl text after "id=".
        int id = Integer.parseInt(editUrl.substring(editUrl.indexOf("id=") + 3));
        // The import runs in the background, so the tree is read only after waiting for it.
        rest.waitForImport(id);
        assertEquals(210, tree(id).size());
        assertTrue(rest.get("schema/import_status").json().get("complete").getAsBoolean());
    }

    @Test
    public void options() throws Exception {
        int schema = rest.schema("Europe");
        JsonObject west = rest.option(schema, 0, "West");
        int westId = west.get("id").getAsInt();
        assertEquals("West", west.get("path").getAsString());
        // The reply holds HTML for the new option, which carries its id.
        assertTrue(west.get("option").getAsString().contains("data-id=\"" + westId + "\""));
        JsonObject france = rest.option(schema, westId, "France");
        int franceId = france.get("id").getAsInt();
        assertEquals("West/France", france.get("path").getAsString());
        assertEquals(westId, france.get("parentId").getAsInt());
        assertEquals(schema, france.get("schemaId").getAsInt());
        int spain = rest.option(schema, westId, "Spain").get("id").getAsInt();
        int east = rest.option(schema, 0, "East").get("id").getAsInt();
        int poland = rest.option(schema, east, "Poland").get("id").getAsInt();

        // A request with no id creates an option. A second "Spain" under West is refused with 400
        // and a message instead of a field error.
        RestClient.Reply twin = rest.post("option/update", "{\"schemaId\":" + schema + ",\"parentId\":" + westId + ",\"name\":\"Spain\"}");
        assertEquals(400, twin.status);
        assertEquals("An option named Spain already exists at this level.", twin.json().get("message").getAsString());
        // The sibling-name rule also applies when renaming: France cannot become Spain next to
        // Spain.
        assertEquals(400, rest.post("option/update", "{\"id\":" + franceId + ",\"schemaId\":" + schema + ",\"name\":\"Spain\"}").status);
        assertEquals("Name is required.", error(rest.post("option/update", "{\"schemaId\":" + schema + ",\"name\":\"\"}"), "name"));
        // A missing or unknown schemaId gives 500, while an unknown option id gives 404.
        assertEquals(500, rest.post("option/update", "{\"name\":\"X\"}").status);
        assertEquals(500, rest.post("option/update", "{\"schemaId\":9999,\"name\":\"X\"}").status);
        assertEquals(404, rest.post("option/update", "{\"id\":9999,\"schemaId\":" + schema + ",\"name\":\"X\"}").status);
        JsonObject gaul = rest.post("option/update", "{\"id\":" + franceId + ",\"schemaId\":" + schema + ",\"name\":\"Gaul\"}").json();
        assertEquals("West/Gaul", gaul.get("path").getAsString());

        assertEquals(200, rest.post("option/mark", "{\"ids\":[" + spain + "],\"selectable\":false}").status);
        // mark, move, sort and delete without ids give 404.
        assertEquals(404, rest.post("option/mark", "{\"selectable\":false}").status);
        assertEquals(List.of("West", "West/Gaul", "West/Spain[-]", "East", "East/Poland"), tree(schema));

        // Poland moves under West right after France, now Gaul, which leaves East with no
        // children.
        assertEquals(200, rest.post("option/move", "{\"id\":" + poland + ",\"parentId\":" + westId + ",\"prevId\":" + franceId + "}").status);
        assertEquals(404, rest.post("option/move", "{\"parentId\":" + westId + "}").status);
        assertEquals(List.of("West", "West/Gaul", "West/Poland", "West/Spain[-]", "East"), tree(schema));
        // East moves under Gaul, so a new child of East gets a path through its new parents:
        // "West/Gaul/East/x".
        rest.post("option/move", "{\"id\":" + east + ",\"parentId\":" + franceId + "}");
        assertEquals("West/Gaul/East/x", rest.option(schema, east, "x").get("path").getAsString());

        // Sorting by ids orders the children of West descending: Spain, Poland, Gaul. East, under
        // Gaul, keeps its place.
        assertEquals(200, rest.post("option/sort", "{\"schemaId\":" + schema + ",\"ids\":[" + westId + "],\"desc\":true}").status);
        assertEquals(List.of("West", "West/Spain[-]", "West/Poland", "West/Gaul", "West/Gaul/East", "West/Gaul/East/x"), tree(schema));
        rest.option(schema, 0, "Atlantis");
        // allGen with no ids sorts ascending at every level: Atlantis comes before West, and
        // West's children become Gaul, Poland, Spain.
        rest.post("option/sort", "{\"schemaId\":" + schema + ",\"allGen\":true}");
        assertEquals(List.of("Atlantis", "West", "West/Gaul", "West/Gaul/East", "West/Gaul/East/x", "West/Poland", "West/Spain[-]"), tree(schema));
        assertEquals(404, rest.post("option/sort", "{\"schemaId\":9999}").status);
        // An unknown schemaId and a missing one both give 404.
        assertEquals(404, rest.post("option/sort", "{}").status);

        // Deleting Gaul removes East and x with it.
        assertEquals(200, rest.post("option/delete", "{\"id\":" + franceId + "}").status);
        assertEquals(404, rest.post("option/delete", "{}").status);
        assertEquals(List.of("Atlantis", "West", "West/Poland", "West/Spain[-]"), tree(schema));
        // One request deletes several options.
        assertEquals(200, rest.post("option/batch_delete", "{\"ids\":[" + spain + "," + poland + "]}").status);
        assertEquals(List.of("Atlantis", "West"), tree(schema));

        // With nothing pending, the indexing status reads complete with empty details.
        JsonObject indexing = rest.get("option/indexing").json();
        assertTrue(indexing.get("complete").getAsBoolean());
        assertEquals("", indexing.get("details").getAsString());
    }

    @Test
    public void contexts() throws Exception {
        int first = rest.schema("Colours");
        int second = rest.schema("Shapes");
        JsonArray fields = rest.get("context/").array();
        assertEquals(1, fields.size());
        JsonObject field = fields.get(0).getAsJsonObject();
        assertEquals("customfield_10102", field.get("id").getAsString());
        assertEquals("multi", field.get("type").getAsString());
        JsonArray contexts = field.getAsJsonArray("contexts");
        assertEquals(10103, contexts.get(0).getAsJsonObject().get("fieldConfigSchemeId").getAsLong());
        assertEquals("Category elsewhere", contexts.get(1).getAsJsonObject().get("name").getAsString());

        // A schema id with no schema is refused under "configId".
        assertEquals("Choose a tree schema.", error(rest.post("context/assign/10103/9999", "{}"), "configId"));
        JsonObject assigned = rest.post("context/assign/10103/" + first, "{}").json();
        assertEquals(10103, assigned.get("configId").getAsLong());
        assertTrue(assigned.get("schemaHtml").getAsString().contains("data-schema-id=\"" + first + "\">Colours</a>"));
        // Assigning the schema a context already has returns an empty object.
        assertEquals("{}", rest.post("context/assign/10103/" + first, "{}").body);
        // Assigning a different schema to a context that has one returns a migration link with the
        // context, the old schema and the new schema.
        assertEquals(rest.host.baseUrl() + "/plugins/servlet/treecf/migration?context=10103&from=" + first + "&to=" + second,
                rest.post("context/assign/10103/" + second, "{}").json().get("migrationUrl").getAsString());
        JsonObject withSchema = rest.get("context/").array().get(0).getAsJsonObject()
                .getAsJsonArray("contexts").get(0).getAsJsonObject();
        assertEquals("Colours", withSchema.getAsJsonObject("treeSchema").get("name").getAsString());

        // Flags never set read as false.
        assertEquals("{\"showPath\":false,\"searchEnable\":false,\"selectChildren\":false,\"selectParents\":false,\"restTree\":false}",
                rest.get("context/params/10103").body);
        // The stored restTree flag does not appear in the reply, but the later read shows it set.
        // A post changes only the flags it sends: selectChildren is added and showPath is kept.
        assertEquals("{\"showPath\":true}", rest.post("context/params/10103", "{\"showPath\":true,\"restTree\":true}").body);
        rest.post("context/params/10103", "{\"selectChildren\":true}");
        // A user without admin rights gets 403 for assign, params and schema create. The read
        // after switching back shows the flags unchanged.
        rest.user = "alice"; // a plain user changes nothing
        assertEquals(403, rest.post("context/assign/10104/" + first, "{}").status);
        assertEquals(403, rest.post("context/params/10103", "{\"showPath\":false}").status);
        assertEquals(403, rest.post("schema/create", "{\"name\":\"Mine\"}").status);
        rest.user = "admin";
        assertEquals("{\"showPath\":true,\"searchEnable\":false,\"selectChildren\":true,\"selectParents\":false,\"restTree\":true}",
                rest.get("context/params/10103").body);
        // This scheme id gives 404 for both reading and writing params.
        assertEquals(404, rest.get("context/params/10104").status);
        assertEquals(404, rest.post("context/params/10104", "{}").status);

        // With no migration run, the migration status reads complete with empty details.
        JsonObject migration = rest.get("context/migration").json();
        assertTrue(migration.get("complete").getAsBoolean());
        assertEquals("", migration.get("details").getAsString());
    }
}
