/*
 * REST endpoints under /admin/context that bind Jira custom-field configuration schemes to tree
 * schemas and report on them. The endpoints assign and setParams change stored contexts through
 * TreeContextService, and they are limited to global administrators. The endpoints getParams,
 * migration and info only read data. assign binds an unbound context directly, but for a context
 * already bound to another schema it returns a migration page URL instead of rebinding it.
 * migration reads the progress record attached to the scheduled migration job and renders it as
 * HTML inside JSON, so a client can poll it.
 */
package ru.teltenia.jira.tree.admin.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.teltenia.jira.tree.admin.rest.json.ContextParamJSON;
import ru.teltenia.jira.tree.admin.service.TreeContextService;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.admin.utils.MigrationDetails;
import ru.teltenia.jira.tree.admin.utils.MigrationJob;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeSchema;

import static ru.teltenia.jira.tree.Constants.SERVLET_SCHEMA_MIGRATION_URL;

@Path("/admin/context")
@PublicApi
public class TreeContextRest
{
  private final I18nResolver i18n;
  private final TemplateRenderer renderer;
  private final JiraBaseUrls baseUrls;
  private final TreeContextService contextService;
  private final TreeSchemaService schemaService;
  private final SchedulerService schedulerService;
  private final CustomFieldManager customFieldManager;
  private final FieldConfigSchemeManager fieldConfigSchemeManager;
  private final GlobalPermissionManager permissionManager;
  private final JiraAuthenticationContext authenticationContext;

  public TreeContextRest(
          @ComponentImport final I18nResolver i18n,
          @ComponentImport final TemplateRenderer renderer,
          @ComponentImport final JiraBaseUrls baseUrls,
          @ComponentImport final SchedulerService schedulerService,
          @ComponentImport final CustomFieldManager customFieldManager,
          @ComponentImport final FieldConfigSchemeManager fieldConfigSchemeManager,
          @ComponentImport final GlobalPermissionManager permissionManager,
          @ComponentImport final JiraAuthenticationContext authenticationContext,
          final TreeContextService treeContextService,
          final TreeSchemaService treeSchemaService
  )
  {
    this.i18n = i18n;
    this.renderer = renderer;
    this.baseUrls = baseUrls;
    this.schedulerService = schedulerService;
    this.customFieldManager = customFieldManager;
    this.fieldConfigSchemeManager = fieldConfigSchemeManager;
    this.contextService = treeContextService;
    this.schemaService = treeSchemaService;
    this.permissionManager = permissionManager;
    this.authenticationContext = authenticationContext;
  }

  /**
   * Changes to contexts are for global administrators only; others get 403.
   */
  private boolean isAdmin()
  {
    return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser());
  }


  /**
   * When the schema is unchanged, the reply is an empty object. In every other case, error is
   * present as a field map, possibly empty; migrationUrl appears only when a different schema is
   * requested for a bound context; configId, schemaId and schemaHtml appear only on a fresh
   * binding.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/assign/{configId}/{schemaId}")
  public Response assign(@PathParam("configId") long configId, @PathParam("schemaId") Integer schemaId) throws IOException
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    JsonObject out = new JsonObject();
    JsonObject errors = new JsonObject();

    TreeSchema treeSchema = null;

    // A missing or unknown schema leaves treeSchema null, which produces the required-schema
    // error, stored under the configId key.
    if (schemaId != null)
    {
      treeSchema = schemaService.get(schemaId);
    }

    if (treeSchema == null)
    {
      errors.addProperty("configId", i18n.getText("tree.vm.field.schema.required"));
    }

    // The existing context is looked up before branching because both the unchanged case and the
    // migration case compare against the schema it is currently bound to.
    TreeContext oldContext = contextService.getContext(configId);

    if (treeSchema != null && errors.entrySet().size() == 0)
    {
      if (oldContext != null)
      {
        // When the schema is the same, nothing is written and an empty JSON object is returned
        // without the error key.
        if (treeSchema.equals(oldContext.getSchema()))
        {
          return Response.ok(out.toString()).build();
        }
        else
        {
          // The context is not rebound here; the client is pointed at the migration page instead.
          // For example, moving context 10100 from schema 3 to schema 7 gives
          // .../migration?context=10100&from=3&to=7.
          out.addProperty("migrationUrl", baseUrls.baseUrl() + SERVLET_SCHEMA_MIGRATION_URL + "?context=" + configId + "&from=" + oldContext.getSchema().getId() + "&to=" + treeSchema.getId());
        }
      } else
      {
        // Only contexts that have no stored context yet are bound directly.
        contextService.setSchema(configId, treeSchema);

        out.addProperty("configId", configId);
        out.addProperty("schemaId", schemaId);

        Writer w = new StringWriter();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("schema", treeSchema);
        params.put("baseUrl", baseUrls.baseUrl());

        // The template output is trimmed and embedded in the JSON so the client can insert the
        // schema link into its page.
        renderer.render("/templates/admin/context/schema_link.vm", params, w);

        out.addProperty("schemaHtml", w.toString().trim());
      }
    }

    out.add("error", errors);


    return Response.ok(out.toString()).build();
  }


  /**
   * Writes all five flags from the request body in one service call and echoes back only showPath.
   * An unknown configId returns 404 before anything is written.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/params/{configId}")
  public Response setParams(@PathParam("configId") long configId, ContextParamJSON params)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    JsonObject out = new JsonObject();


    TreeContext treeContext = contextService.getContext(configId);
    if (treeContext == null)
    {
      return Response.status(404).build();
    }


    // The service takes the flags by position in the order show path, search, select children,
    // select parents, rest tree; swapping two arguments would store the wrong flags.
    contextService.setParams(treeContext, params.getShowPath(), params.getSearchEnable(), params.getSelectChildren(), params.getSelectParents(), params.getRestTree());

    out.addProperty("showPath", params.getShowPath());

    return Response.ok(out.toString()).build();
  }

  /**
   * Reads the five flags of a stored context and returns 404 for an unknown configId; unlike the
   * write endpoints, it has no administrator check.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/params/{configId}")
  public Response getParams(@PathParam("configId") long configId)
  {
    JsonObject out = new JsonObject();


    TreeContext treeContext = contextService.getContext(configId);
    if (treeContext == null)
    {
      return Response.status(404).build();
    }


    out.addProperty("showPath", treeContext.showPath());
    out.addProperty("searchEnable", treeContext.searchEnable());
    out.addProperty("selectChildren", treeContext.selectChildren());
    out.addProperty("selectParents", treeContext.selectParents());
    out.addProperty("restTree", treeContext.isRestTree());

    return Response.ok(out.toString()).build();
  }


  /**
   * Poll for schema migration progress. If any job is registered under MigrationJob's runner key,
   * its details feed both the template and the percent fields. If no job is registered, the reply
   * carries complete=true and the template is rendered with no parameters.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/migration")
  public Response migration() throws IOException
  {
    JsonObject out = new JsonObject();
    Map<String, Object> renderParams = new HashMap<String, Object>();

    List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(
            MigrationJob.getRunnerKey()
    );
    if (!jobs.isEmpty())
    {
      // Only the first job is reported, and the cast throws ClassCastException if its 'details'
      // parameter is not a MigrationDetails.
      JobDetails jobDetails = jobs.get(0);

      MigrationDetails details = (MigrationDetails) jobDetails.getParameters()
              .get("details");
      renderParams.put("startTime", details.getStartTimeFormatted());
      renderParams.put("passedTime", details.getPassedTimeFormatted());
      renderParams.put("total", details.getTotal());
      renderParams.put("count", details.getCount());
      renderParams.put("status", details.getStatusName(i18n));

      out.addProperty("percent", details.getPercent());
      out.addProperty("percentValue", details.getPercentFormatted());
    } else
    {
      out.addProperty("complete", true);
    }

    Writer w = new StringWriter();

    renderer.render("/templates/admin/schema/migration_details.vm", renderParams, w);

    out.addProperty("details", w.toString().trim());


    return Response.ok(out.toString()).build();
  }


  /**
   * Lists each custom field whose type key is the single or multi tree type, together with every
   * configuration scheme of that field. Where a tree schema is bound to the scheme's id, its id
   * and name are included. Fields of any other type are skipped by the continue.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/")
  public Response info()
  {
    JsonArray out = new JsonArray();

    for (CustomField f : customFieldManager.getCustomFieldObjects())
    {
      JsonObject fieldObj = new JsonObject();
      if (f.getCustomFieldType().getKey().equals("ru.teltenia.jira.tree-customfield:tree-single-customfield"))
      {
        fieldObj.addProperty("type", "single");
      } else if (f.getCustomFieldType().getKey().equals("ru.teltenia.jira.tree-customfield:tree-multi-customfield"))
      {
        fieldObj.addProperty("type", "multi");
      } else
      {
        continue;
      }
      fieldObj.addProperty("id", f.getId());
      fieldObj.addProperty("name", f.getName());
      fieldObj.addProperty("description", f.getDescription());

      JsonArray contexts = new JsonArray();
      // The contexts array is attached before it is filled; Gson keeps the reference, so schemes
      // added later still appear in the output.
      fieldObj.add("contexts", contexts);
      out.add(fieldObj);

      List<FieldConfigScheme> fieldConfigSchemes = fieldConfigSchemeManager.getConfigSchemesForField(f);
      for (FieldConfigScheme fieldConfigScheme : fieldConfigSchemes)
      {
        JsonObject contextObj = new JsonObject();
        contextObj.addProperty("fieldConfigSchemeId", fieldConfigScheme.getId());
        contextObj.addProperty("name", fieldConfigScheme.getName());

        // The configuration scheme id serves as the context key for this lookup.
        TreeSchema schema = contextService.getSchema(fieldConfigScheme.getId());
        // A scheme with no bound tree schema gets no treeSchema member at all, rather than a null
        // value.
        if (schema != null)
        {
          JsonObject schemaObj = new JsonObject();
          schemaObj.addProperty("id", schema.getId());
          schemaObj.addProperty("name", schema.getName());
          contextObj.add("treeSchema", schemaObj);
        }

        contexts.add(contextObj);
      }

    }
    return Response.ok(out.toString()).build();
  }

}
