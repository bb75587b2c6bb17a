/*
 * REST endpoints under /admin/option that change the options of a tree schema through
 * TreeOptionService: create or rename, delete one or many, set selectability, move and sort. Every
 * write endpoint first checks for global administrator permission and answers 403 without it,
 * while indexing is a read-only poll with no check. update returns the changed option rendered
 * through a template, together with its ids and path, so the admin page can insert it without
 * reloading. indexing reports the progress of the scheduled indexing job in the same JSON shape as
 * the context migration poll.
 */
package ru.teltenia.jira.tree.admin.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.tree.admin.rest.json.IdsJSON;
import ru.teltenia.jira.tree.admin.rest.json.OptionJSON;
import ru.teltenia.jira.tree.admin.rest.json.OptionMoveJSON;
import ru.teltenia.jira.tree.admin.rest.json.OptionsMarkJSON;
import ru.teltenia.jira.tree.admin.rest.json.OptionsSortJSON;
import ru.teltenia.jira.tree.admin.service.TreeOptionService;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.admin.utils.IndexingDetails;
import ru.teltenia.jira.tree.admin.utils.IndexingJob;
import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

@Path("/admin/option")
@PublicApi
public class TreeOptionRest
{
  private final TreeOptionService optionService;

  private final TreeSchemaService schemaService;
  private final I18nResolver i18n;
  private final TemplateRenderer renderer;
  private final SchedulerService schedulerService;
  private final GlobalPermissionManager permissionManager;
  private final JiraAuthenticationContext authenticationContext;

  @Autowired
  public TreeOptionRest(
          @ComponentImport final I18nResolver i18n,
          @ComponentImport final TemplateRenderer renderer,
          @ComponentImport final SchedulerService schedulerService,
          @ComponentImport final GlobalPermissionManager permissionManager,
          @ComponentImport final JiraAuthenticationContext authenticationContext,
          final TreeOptionService treeOptionService,
          final TreeSchemaService treeSchemaService
  )
  {
    this.optionService = treeOptionService;
    this.schemaService = treeSchemaService;
    this.schedulerService = schedulerService;
    this.i18n = i18n;
    this.renderer = renderer;
    this.permissionManager = permissionManager;
    this.authenticationContext = authenticationContext;
  }

  /**
   * Changes to options are for global administrators only; others get 403.
   */
  private boolean isAdmin()
  {
    return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser());
  }


  /**
   * Creates an option when the body has no id and renames an existing option otherwise. A missing
   * name is only collected as an error, but a missing or unknown schema aborts first with 500, so
   * a request lacking both gets 500 rather than the name error.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/update")
  public Response update(OptionJSON option) throws IOException
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    JsonObject out = new JsonObject();
    JsonObject errors = new JsonObject();
    if (option.getName() == null || option.getName().isEmpty())
    {
      errors.addProperty("name", i18n.getText("tree.vm.field.name.required"));
    }

    if (option.getSchemaId() == null)
    {
      return Response.status(500).build();
    }

    TreeSchema schema = schemaService.get(option.getSchemaId());
    if (schema == null)
    {
      return Response.status(500).build();
    }


    // error is added before the check so a validation reply carries the field map; on success it
    // is also present, and empty.
    out.add("error", errors);
    if (errors.entrySet().size() > 0)
    {
      return Response.ok(out.toString()).build();
    }

    TreeOption parent = null;

    // An unknown parentId leaves parent null, so create receives the same null it would get when
    // no parent is given.
    if (option.getParentId() != null)
    {
      parent = optionService.get(option.getParentId());
    }
    TreeOption treeOption;

    // Service failures become a 400 whose body holds the exception message as JSON. The schema and
    // parent are used only when creating; a rename uses the id and the new name alone.
    if (option.getId() == null)
    {
      try
      {
        treeOption = optionService.create(schema, option.getName(), parent);
      } catch (TreeOptionException e)
      {

        JsonObject error = new JsonObject();

        error.addProperty("message", e.getMessage());

        return Response.status(400).entity(error.toString()).build();

      }
    } else
    {
      try
      {
        treeOption = optionService.update(option.getId(), option.getName());
      } catch (TreeOptionException e)
      {

        JsonObject error = new JsonObject();

        error.addProperty("message", e.getMessage());

        return Response.status(400).entity(error.toString()).build();
      }
      // A null result from update means the id matched no option, which is reported as 404.
      if (treeOption == null)
      {
        return Response.status(404).build();
      }
    }
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("option", treeOption);

    Writer w = new StringWriter();

    renderer.render("/templates/admin/schema/option.vm", params, w);

    // The trimmed row HTML and the option's id, name, parent, schema and path go back together in
    // a single reply.
    out.addProperty("id", treeOption.getId());
    out.addProperty("name", treeOption.getName());
    out.addProperty("option", w.toString().trim());
    out.addProperty("parentId", treeOption.getParentId());
    out.addProperty("schemaId", treeOption.getSchemaId());
    out.addProperty("path", treeOption.getPath());

    return Response.ok(out.toString()).build();
  }

  /**
   * Returns 404 when the id is missing; otherwise the id goes to the service without a prior
   * lookup, and 200 is returned whether or not an option existed.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/delete")
  public Response delete(OptionJSON option)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (option.getId() == null)
    {
      return Response.status(404).build();
    }
    optionService.delete(option.getId());

    return Response.ok().build();
  }

  /**
   * Deletes the ids in list order with one service call each, so a repeated id is passed twice. A
   * null list is a no-op that still returns 200.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/batch_delete")
  public Response batchDelete(IdsJSON ids)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (ids.getIds() != null)
    {
      for (Integer i : ids.getIds())
      {
        optionService.delete(i);
      }
    }

    return Response.ok().build();
  }


  /**
   * Sets the same selectable value on every listed option that exists and skips unknown ids
   * silently; a null ids list gives 404.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/mark")
  public Response mark(OptionsMarkJSON option)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (option.getIds() != null)
    {
      for (Integer i : option.getIds())
      {
        TreeOption o = optionService.get(i);
        if (o != null)
        {
          optionService.setSelectable(o, option.isSelectable());
        }
      }
    } else
    {
      return Response.status(404).build();
    }

    return Response.ok().build();
  }

  /**
   * Looks up the option by id and passes it to the service together with the parent id and
   * previous-sibling id from the body, as given.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/move")
  public Response move(OptionMoveJSON option)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (option.getId() == null)
    {
      return Response.status(404).build();
    }
    TreeOption o = optionService.get(option.getId());

    optionService.move(o, option.getParentId(), option.getPrevId());

    return Response.ok().build();
  }

  /**
   * Requires an existing schema and returns 404 otherwise. With ids, each id is sorted in turn;
   * without them, a single call with null covers the schema. One sorted set is created per request
   * and passed to every call, so whatever the service records in it carries over from one id to
   * the next.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/sort")
  public Response sort(OptionsSortJSON optionsSort)
  {
    if (!isAdmin())
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (optionsSort.getSchemaId() != null)
    {
      TreeSchema schema = schemaService.get(optionsSort.getSchemaId());
      if (schema == null)
      {
        return Response.status(404).build();
      }
      Set<Integer> sorted = new HashSet<Integer>();

      if (optionsSort.getIds() != null && !optionsSort.getIds().isEmpty())
      {
        for (Integer i : optionsSort.getIds())
        {
          optionService.sort(schema, i, optionsSort.isDesc(), optionsSort.getAllGen(), sorted);
        }
      } else
      {

        optionService.sort(schema, null, optionsSort.isDesc(), optionsSort.getAllGen(), sorted);
      }

    } else
    {
      return Response.status(404).build();
    }

    return Response.ok().build();
  }

  /**
   * Same polling pattern as the context migration endpoint, but for IndexingJob's runner key and
   * IndexingDetails; when no indexing job is registered, the reply carries complete=true.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/indexing")
  public Response indexing() throws IOException
  {
    JsonObject out = new JsonObject();
    Map<String, Object> renderParams = new HashMap<String, Object>();

    List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(
            IndexingJob.getRunnerKey()
    );
    if (!jobs.isEmpty())
    {
      // Only the first job is reported, and the cast throws ClassCastException if its 'details'
      // parameter is not an IndexingDetails.
      JobDetails jobDetails = jobs.get(0);

      IndexingDetails details = (IndexingDetails) jobDetails.getParameters()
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

    renderer.render("/templates/admin/option/indexing_details.vm", renderParams, w);

    out.addProperty("details", w.toString().trim());


    return Response.ok(out.toString()).build();
  }

}
