/*
 * Serves a read-only REST endpoint under /fsync-admin that describes, as JSON, each issue
 * parameter listed in GratyJqlUtil.allowedIssueParams. getItems walks that list in order and asks
 * getFieldItem to build one descriptor per name. getFieldItem returns the Java type names the
 * value may take and whether it holds several values. No state is kept between calls.
 */
package ru.teltenia.jira.fsync.rest;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.teltenia.jira.fsync.utils.GratyJqlUtil;

@Path("/fsync-admin")
public class GratyJqlFunctions {

    public GratyJqlFunctions() {
    }

    private JSONObject getFieldItem(String name) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray types = new JSONArray();
        types.put("java.lang.String");
        boolean isList = false;
        switch (name) {
            case "components":
                types.put("com.atlassian.jira.bc.project.component.ProjectComponent");
                isList = true;
                break;
            case "type":
                types.put("com.atlassian.jira.issue.issuetype.IssueType");
                break;
            case "status":
                types.put("com.atlassian.jira.issue.status.Status");
                break;
            case "resolution":
                types.put("com.atlassian.jira.issue.resolution.Resolution");
                break;
            case "assignee":
            case "reporter":
                types.put("com.atlassian.jira.user.ApplicationUser");
                break;
            case "labels":
                types.put("com.atlassian.jira.issue.label.Label");
                isList = true;
                break;
            case "pkey":
                types.put("com.atlassian.jira.project.Project");
                break;
            case "key":
                types.put("com.atlassian.jira.issue.Issue");
                break;
            case "fixVersions":
            case "affectsVersions":
                types.put("com.atlassian.jira.project.version.Version");
                isList = true;
                break;
        }
        // The label and the value are the same "@issue."-prefixed string, so a client can show and
        // submit it unchanged.
        out.put("displayName", "@issue." + name);
        out.put("value", "@issue." + name);
        out.put("types", types);
        out.put("isList", isList);
        return out;
    }

    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @GET
    @Path("/jql-items")
    public Response getItems() throws JSONException {
        // The output order follows this list, and an empty list yields {"items": []}.
        List<String> params = GratyJqlUtil.allowedIssueParams;
        JSONObject out = new JSONObject();
        JSONArray fields = new JSONArray();
        for (String p:params) {
            fields.put(getFieldItem(p));
        }
        out.put("items", fields);
        // The JSON is serialised to a string here and sent as the body of a 200 response.
        return Response.ok(out.toString()).build();
    }
}
