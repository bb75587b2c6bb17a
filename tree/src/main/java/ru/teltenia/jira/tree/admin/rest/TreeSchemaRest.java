/*
 * Serves the admin REST calls that create, rename, export, compare and import tree schemas. Create
 * and update check the name and call the schema service, while export and diff stream XML written
 * by the XML helper. Import checks that no import job exists, validates the uploaded XML and saves
 * it under Jira's import directory. It then creates an empty schema and schedules a one-off local
 * job whose parameters carry the schema id, file path and a progress object. Import status finds
 * that job through the same runner key and renders its progress.
 */
package ru.teltenia.jira.tree.admin.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.tree.admin.rest.json.SchemaJSON;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.admin.utils.ImportingDetails;
import ru.teltenia.jira.tree.admin.utils.ImportingJob;
import ru.teltenia.jira.tree.admin.utils.SchemaXMLUtils;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Admin REST endpoints for tree schemas. Validation failures come back as HTTP 200 with an "error"
 * object; only server-side failures and changes asked by non-administrators (403) use other status
 * codes.
 */
@Path("/admin/schema")
@PublicApi
public class TreeSchemaRest {
	private final TreeSchemaService schemaService;
    private final I18nResolver i18n;
	private final SchemaXMLUtils xmlUtils;
	/**
	 * Import jobs live here; looking them up by the importing runner key is how both import and
	 * import_status tell whether an import is pending.
	 */
	private final SchedulerService schedulerService;
	private final JiraHome jiraHome;
	/**
	 * Registered as the runner for the import key just before each import job is scheduled.
	 */
	private final ImportingJob importingJob;
	private final TemplateRenderer renderer;
	private final GlobalPermissionManager permissionManager;
	private final JiraAuthenticationContext authenticationContext;

	@Autowired
	public TreeSchemaRest(
		@ComponentImport I18nResolver i18n,
		@ComponentImport JiraHome jiraHome,
		@ComponentImport SchedulerService schedulerService,
		@ComponentImport TemplateRenderer renderer,
		@ComponentImport GlobalPermissionManager permissionManager,
		@ComponentImport JiraAuthenticationContext authenticationContext,
		TreeSchemaService schemaService,
		SchemaXMLUtils xmlUtils,
		ImportingJob importingJob
	) {

		this.schedulerService = schedulerService;
		this.schemaService = schemaService;
		this.renderer = renderer;
		this.i18n = i18n;
		this.jiraHome = jiraHome;
		this.xmlUtils = xmlUtils;
		this.importingJob = importingJob;
		this.permissionManager = permissionManager;
		this.authenticationContext = authenticationContext;
	}

	/**
	 * Changes to schemas are for global administrators only; others get 403.
	 */
	private boolean isAdmin() {
		// Checks the current request's user against Jira's global ADMINISTER permission.
		return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser());
	}

    /**
     * Returns the new schema's id, name and edit URL. The error object is sent on every non-403
     * reply, empty on success, so clients test its contents rather than the status code.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/create")
    public Response create(SchemaJSON schema) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		final JsonObject out = new JsonObject();
		final JsonObject errors = new JsonObject();

		if (schema.getName() == null || schema.getName().isEmpty()) {
			errors.addProperty("name", i18n.getText("tree.vm.field.name.required"));
		}

		// Only an empty error object lets the schema be created; a null or empty name stops here.
		if (errors.entrySet().size() == 0) {
			TreeSchema treeSchema = schemaService.create(schema.getName());

			out.addProperty("id", treeSchema.getId());
			out.addProperty("name", treeSchema.getName());
			out.addProperty("editUrl", treeSchema.getEditUrl());
		}

		out.add("error", errors);

        return Response.ok(out.toString()).build();
    }

    /**
     * Works like create, but renames schema id to the given name and returns its updated fields.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/update/{id}")
    public Response update(@PathParam("id") int id, SchemaJSON schema) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		final JsonObject out = new JsonObject();
		final JsonObject error = new JsonObject();

		if (schema.getName() == null || schema.getName().isEmpty()) {
			error.addProperty("name", i18n.getText("tree.vm.field.name.required"));
		}

		if (error.entrySet().size() == 0) {
			final TreeSchema treeSchema = schemaService.update(id, schema.getName());

			out.addProperty("id", treeSchema.getId());
			out.addProperty("name", treeSchema.getName());
			out.addProperty("editUrl", treeSchema.getEditUrl());
		}

		out.add("error", error);

		return Response.ok(out.toString()).build();
    }

	/**
	 * Returns 404 when the service has no schema for the id, otherwise a streamed XML body.
	 */
	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("/export/{id}")
	public Response export(@PathParam("id") int id) {
		final TreeSchema treeSchema = schemaService.get(id);

		if (treeSchema != null) {
			// The lambda runs only when JAX-RS writes the body, so the XML is produced after this
			// method has returned.
			StreamingOutput out = outputStream -> {
				try {
					xmlUtils.writeXML(treeSchema, outputStream);
				} catch (XMLStreamException e) {
					// Failing the response keeps a partial export from passing as complete.
					throw new IOException(e);
				}
			};

			return Response.ok(out).build();
		} else {
			return Response.status(404).build();
		}
	}

	/**
	 * Streams the difference between two schemas, passing the left id as the old side and the
	 * right id as the new side; if either is unknown the reply is 404.
	 */
	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("/diff/{leftSchemaId}/{rightSchemaId}")
	public Response export(
		@PathParam("leftSchemaId") int leftSchemaId,
		@PathParam("rightSchemaId") int rightSchemaId
	) {
		final TreeSchema oldSchema = schemaService.get(leftSchemaId);
		final TreeSchema newSchema = schemaService.get(rightSchemaId);

		if (oldSchema != null && newSchema != null) {
			StreamingOutput out = outputStream -> {
				try {
					xmlUtils.writeDiffXML(oldSchema, newSchema, outputStream);
				} catch (XMLStreamException e) {
					// Wrapped for the same reason as in single-schema export.
					throw new IOException(e);
				}
			};

			return Response.ok(out).build();
		} else {
			return Response.status(404).build();
		}
	}

	/**
	 * Both form parts are optional at the binding level; their absence is reported in the error
	 * object, not as an HTTP error.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/import")
	public Response importSchema(
		@MultipartFormParam("xml") FilePart xmlPart,
		@MultipartFormParam("name") FilePart namePart
	) throws IOException {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		final JsonObject out = new JsonObject();
		final JsonObject error = new JsonObject();
		out.add("error", error);

		final JobRunnerKey jobRunnerKey = ImportingJob.getRunnerKey();
		// Any job scheduled under this runner key blocks a new upload, whichever schema it is for,
		// so at most one import is queued through this method at a time.
		final List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(jobRunnerKey);

		if (!jobs.isEmpty()) {
			error.addProperty("importing", "running");
			return Response.ok(out.toString()).build();
		}

		String name = null;
		InputStream xml = null;

		if (namePart == null) {
			error.addProperty("name", i18n.getText("tree.vm.field.name.required"));
		} else {
			// The name part is read as UTF-8 text, so a non-ASCII name arrives intact.
			final StringWriter writer = new StringWriter();
			try (InputStream nameStream = namePart.getInputStream()) {
				IOUtils.copy(nameStream, writer, "UTF-8");
			}
			name = writer.toString();
		}

		// Catches both a missing part and an empty one; for a missing part the same key is set
		// twice with the same message.
		if (name == null || name.isEmpty()) {
			error.addProperty("name", i18n.getText("tree.vm.field.name.required"));
		}

		if (xmlPart == null) {
			error.addProperty("xml", i18n.getText("tree.vm.text.please_select_file"));
		} else {
			xml = xmlPart.getInputStream();
		}
		if (xml == null) {
			error.addProperty("xml", i18n.getText("tree.vm.text.please_select_file"));
		} else {
			// A non-null result is the validator's message, returned to the client as xml_detail
			// beside the localized summary.
			final String errorMessage = xmlUtils.validate(xml);
			if (errorMessage != null) {
				error.addProperty("xml", i18n.getText("tree.vm.text.is_not_valid_xml_schema"));
				error.addProperty("xml_detail", errorMessage);
			}
		}

		// All checks run before this return, so one reply can report name and file problems
		// together; closeQuietly also accepts the null stream.
		if (xml == null || error.entrySet().size() > 0) {
			IOUtils.closeQuietly(xml);
			return Response.ok(out.toString()).build();
		}

		// The UUID names the saved file and derives the job id, tying the two together.
		String uuid = UUID.randomUUID().toString();
		final File directory = new File(jiraHome.getImportDirectory(), "treecf");
		// mkdirs returns false without error when the directory already exists, so its result is
		// not used.
		directory.mkdirs();

		File file = new File(directory, uuid + ".xml");
        // createNewFile returns false when the file already exists, so a name clash ends in a 500
        // instead of overwriting.
        if (!file.createNewFile() || !file.canWrite()) {
			xml.close();
			return Response.status(500).entity("Can't create temp file").build();
        }

		// The copy takes a new stream from the part instead of reusing xml, which validate has
		// already been given to read.
		FileUtils.copyInputStreamToFile(xmlPart.getInputStream(), file);

		xml.close();

		// Created before the job runs so its id can travel in the job parameters and its edit URL
		// can go back to the client right away.
		TreeSchema schema = schemaService.create(name);

		// Scheduler parameters must be Serializable; details is the progress object that
		// import_status later reads back from these parameters.
		final Map<String, Serializable> jobParams = new HashMap<>();
		final ImportingDetails details = new ImportingDetails();
		jobParams.put("name", name);
		jobParams.put("schemaId", schema.getId());
		jobParams.put("uuid", uuid);
		jobParams.put("filePath", file.getAbsolutePath());
		jobParams.put("details", details);

		final JobId jobId = ImportingJob.getJobId(uuid);
		// Registering the runner right before scheduling makes sure a runner exists for the key
		// when the job fires.
		schedulerService.registerJobRunner(jobRunnerKey, importingJob);
		// The job is set to fire once, at the start time held by the new details object.
		final Schedule schedule = Schedule.runOnce(details.getStartTime());
		final JobConfig jobConfig =
			JobConfig
				.forJobRunnerKey(jobRunnerKey)
				.withSchedule(schedule)
				.withParameters(jobParams)
				.withRunMode(RunMode.RUN_LOCALLY);

		try {
			// editUrl is added first but is used only on success; on failure a plain-text 500
			// replaces the whole reply.
			out.addProperty("editUrl", schema.getEditUrl());
			schedulerService.scheduleJob(jobId, jobConfig);
		} catch (SchedulerServiceException e) {
			e.printStackTrace();
			// The import never runs, so its empty schema and saved file are removed.
			schemaService.delete(schema);
			file.delete();
			return Response.status(500).entity("Can't run importing job").build();
		}

		return Response.ok(out.toString()).build();
	}

	/**
	 * Answers complete=true when no import job exists, or when none matches the given schema id;
	 * otherwise it returns a label, the percentage and rendered details.
	 */
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/import_status")
    public Response importStatus(@QueryParam("id") Integer id) throws IOException {
		final JsonObject out = new JsonObject();

		final JobRunnerKey jobRunnerKey = ImportingJob.getRunnerKey();
		final List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(jobRunnerKey);

		if (jobs.isEmpty()) {
			out.addProperty("complete", true);
			return Response.ok(out.toString()).build();
		}

		Map<String, Serializable> params = null;

		if (id != null) {
			for (JobDetails jobDetails : jobs) {
				// Integer.equals compares type as well as value, so a job matches only when its
				// stored schemaId is also an Integer; for example id 5 matches a stored Integer 5.
				if (id.equals(jobDetails.getParameters().get("schemaId"))) {
					params = jobDetails.getParameters();
					break;
				}
			}
		} else {
			// Without an id, the first job in the scheduler's list is reported.
			params = jobs.get(0).getParameters();
		}

		if (params == null) {
			out.addProperty("complete", true);
			return Response.ok(out.toString()).build();
		}

		final ImportingDetails details = (ImportingDetails) params.get("details");

		// The job's stored name fills the argument of the localized description.
		out.addProperty("label", i18n.getText("tree.vm.importing.description", params.get("name")));
		out.addProperty("percent",      details.getPercent());
		out.addProperty("percentValue", details.getPercentFormatted());
		out.addProperty("details",      getImportingStatus(details));

		return Response.ok(out.toString()).build();
	}

	/**
	 * Renders the Velocity template with start time, elapsed time, counts and status name; trim
	 * drops the template's surrounding whitespace before it is put into the JSON.
	 */
	private String getImportingStatus(ImportingDetails details) throws IOException {
		final Writer w = new StringWriter();

		final Map<String, Object> params = new HashMap<>();
		params.put("startTime",  details.getStartTimeFormatted());
		params.put("passedTime", details.getPassedTimeFormatted());
		params.put("total",      details.getTotal());
		params.put("count",      details.getCount());
		params.put("status",     details.getStatusName(i18n));


		renderer.render("/templates/admin/schema/importing_details.vm", params, w);

		return w.toString().trim();
	}
}
