/*
 * Runs as a scheduled job that turns an uploaded schema XML file into tree options. runJob reads
 * its parameters, marks the shared progress object RUNNING, parses the whole file with
 * SchemaXMLUtils and sets the total from the parsed tree. It then creates the options depth first
 * through TreeOptionService, counting each one. The outcome is written to the progress as COMPLETE
 * or ERROR, and the uploaded file is removed in either case.
 */
package ru.teltenia.jira.tree.admin.utils;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.admin.service.TreeOptionService;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Imports an uploaded schema file. Its parameters (set by TreeSchemaRest) name the file
 * ("filePath"), the schema to fill ("schemaId") and the progress ("details"), which is kept
 * current while the options are created. The file is deleted when the job ends.
 */
@Component
public class ImportingJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(ImportingJob.class);

    private final TreeSchemaService schemaService;
    private final TreeOptionService optionService;
    private final SchemaXMLUtils xmlUtils;

    @Autowired
    public ImportingJob(TreeSchemaService schemaService, TreeOptionService optionService, SchemaXMLUtils xmlUtils) {
        this.schemaService = schemaService;
        this.optionService = optionService;
        this.xmlUtils = xmlUtils;
    }

    public static JobRunnerKey getRunnerKey() {
        return JobRunnerKey.of(ImportingJob.class.getName());
    }

    /**
     * Each UUID yields its own id, formed from the class name, a colon and the UUID.
     */
    public static JobId getJobId(String uuid) {
        return JobId.of(ImportingJob.class.getName() + ":" + uuid);
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        Map<String, Serializable> params = request.getJobConfig().getParameters();
        ImportingDetails details = (ImportingDetails) params.get("details");
        File file = new File((String) params.get("filePath"));
        details.setStatus(ProgressDetails.Status.RUNNING);
        try (InputStream in = new FileInputStream(file)) {
            TreeSchema schema = schemaService.get((Integer) params.get("schemaId"));
            // The whole file is parsed before any option is created, so a malformed file fails
            // here with no options written.
            List<SchemaXMLUtils.XmlOption> roots = xmlUtils.readXML(in);
            // The total is set before creation starts, so the percentage shown while running is
            // measured against the full tree.
            details.setTotal(count(roots));
            create(schema, null, roots, details);
            details.setStatus(ProgressDetails.Status.COMPLETE);
            return JobRunnerResponse.success();
        } catch (Exception | TreeOptionException e) {
            log.error("Import of " + file + " failed", e);
            details.setStatus(ProgressDetails.Status.ERROR);
            return JobRunnerResponse.failed(e.getMessage());
        } finally {
            // Runs after success and failure alike, so the uploaded file is removed in both cases.
            file.delete();
        }
    }

    /**
     * Creates each option before its children and passes it to them as their parent, so a child's
     * parent always exists first; the progress count rises by one per option.
     */
    private void create(TreeSchema schema, TreeOption parent, List<SchemaXMLUtils.XmlOption> options, ImportingDetails details) throws TreeOptionException {
        for (SchemaXMLUtils.XmlOption o : options) {
            TreeOption option = optionService.create(schema, o.name, parent, o.uuid, o.selectable);
            details.increment();
            create(schema, option, o.children, details);
        }
    }

    /**
     * Counts options at every depth, e.g. roots A (children B, C) and D give 2 + 2 = 4.
     */
    private static int count(List<SchemaXMLUtils.XmlOption> options) {
        int n = options.size();
        for (SchemaXMLUtils.XmlOption o : options) n += count(o.children);
        return n;
    }
}
