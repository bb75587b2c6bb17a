package ru.teltenia.jira.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.teltenia.jira.tree.admin.utils.ImportingDetails;
import ru.teltenia.jira.tree.admin.utils.ImportingJob;
import ru.teltenia.jira.tree.admin.utils.SchemaXMLUtils;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Export, validation, import (through ImportingJob) and diff of schemas.
 */
public class SchemaXmlTest extends TreeTestBase {
    private final SchemaXMLUtils xml = new SchemaXMLUtils();

    private byte[] export(TreeSchema schema) throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.writeXML(schema, out);
        return out.toByteArray();
    }

    /** Runs the importing job on the file as TreeSchemaRest schedules it; gives the new schema. */
    private TreeSchema importCopy(byte[] file, ImportingDetails details) throws Throwable {
        TreeSchema copy = schemas.create("copy");
        File f = File.createTempFile("tree", ".xml");
        Files.write(f.toPath(), file);
        Map<String, Serializable> params = new HashMap<>();
        params.put("schemaId", copy.getId());
        params.put("filePath", f.getAbsolutePath());
        params.put("details", details);
        new ImportingJob(schemas, options, xml).runJob(new JobRunnerRequest(JobId.of("t"),
                JobConfig.forJobRunnerKey(ImportingJob.getRunnerKey()).withParameters(params)));
        assertFalse(f.exists());
        return copy;
    }

    private List<String> rows(TreeSchema schema) {
        List<String> out = new ArrayList<>();
        for (String path : paths(schema)) {
            TreeOption o = option(schema, path);
            out.add(path + "|" + o.isSelectable() + "|" + o.getUUID());
        }
        return out;
    }

    @Test
    public void exportValidatesAndImportsAsCopy() throws Throwable {
        TreeSchema s = schema("s", "b", "b/y", "b/x", "a", "a/&<\"");
        options.setSelectable(option(s, "b"), false);
        byte[] file = export(s);
        assertNull(xml.validate(new ByteArrayInputStream(file)));
        ImportingDetails details = new ImportingDetails();
        TreeSchema copy = importCopy(file, details);
        assertEquals(rows(s), rows(copy));
        assertEquals(5, details.getCount());
        assertEquals(5, details.getTotal());
        assertEquals("100", details.getPercentFormatted());
    }

    @Test
    public void diffListsAddedRemovedChanged() throws Throwable {
        TreeSchema s = schema("s", "A", "A/B", "C", "D");
        TreeSchema copy = importCopy(export(s), new ImportingDetails());
        options.update(option(copy, "A/B").getId(), "B2");
        options.setSelectable(option(copy, "C"), false);
        options.delete(option(copy, "D").getId());
        options.create(copy, "E", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.writeDiffXML(s, copy, out);
        String diff = out.toString(StandardCharsets.UTF_8);
        assertTrue(diff, diff.contains("<added uuid=\"" + option(copy, "E").getUUID() + "\" name=\"E\""));
        assertTrue(diff, diff.contains("<removed uuid=\"" + option(s, "D").getUUID() + "\" name=\"D\""));
        assertTrue(diff, diff.contains("<changed uuid=\"" + option(s, "A/B").getUUID() + "\" name=\"B2\" path=\"A/B2\""));
        assertTrue(diff, diff.contains("<changed uuid=\"" + option(s, "C").getUUID() + "\" name=\"C\" path=\"C\" selectable=\"false\""));
        assertFalse(diff, diff.contains("name=\"A\""));
    }

    @Test
    public void malformedFileGivesMessage() {
        assertNotNull(xml.validate(new ByteArrayInputStream("<schema><option name=\"x\" uuid=\"1\">".getBytes())));
        String missing = xml.validate(new ByteArrayInputStream("<schema><option name=\"x\"/></schema>".getBytes()));
        assertTrue(missing, missing.contains("uuid"));
    }
}
