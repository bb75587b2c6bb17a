/*
 * Reads the config form from request parameters into instance fields, checks each part and records
 * errors under the form field they belong to, then copies those fields into the template params.
 * It also adds Jira's lists of projects, issue types, fields, link types, filters and event types.
 * A subclass supplies doCreateEditAction. doAction clears syncUserProfile, calls the subclass, and
 * then fills params, so whatever the subclass leaves in the fields is what the form shows.
 * validate clears every collection before refilling it, so values from an earlier call never mix
 * with the current request.
 */
package ru.teltenia.jira.fsync.servlets.configs;

import bsh.Parser;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import ru.teltenia.jira.fsync.Constants;
import ru.teltenia.jira.fsync.models.FieldPairModel;
import ru.teltenia.jira.fsync.models.SelectorLinkModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.FieldPairService;
import ru.teltenia.jira.fsync.services.FilterService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;
import ru.teltenia.jira.fsync.utils.GratyJqlUtil;

/**
 * Shared base for the create and edit config servlets. It keeps the form state in instance fields
 * (AbstractServlet runs one request at a time), parses and checks it in validate, and fills the
 * template params in doAction after the subclass action has run.
 */
abstract class AbstractCreateEditConfig extends AbstractServlet implements Constants {
    /**
     * Package-visible so subclasses can save the config and its field pairs once validate passes.
     */
    final ConfigService configService;
    final FieldPairService fieldPairService;
    private final FilterService filterService;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SubTaskManager subTaskManager;
    private final EventTypeManager eventTypeManager;
    private final GratyJqlUtil gratyJqlUtil;

    String name;
    String description;

    /**
     * The form state below is reused between requests: validate and the subclass overwrite it, and
     * validate clears the collections in place instead of replacing them.
     */
    Set<Long> projects = new HashSet<Long>();
    Set<String> issueTypes = new HashSet<String>();
    List<FieldPairModel> fieldPairs = new ArrayList<FieldPairModel>();
    boolean notificationEnable;
    String syncUser;
    /**
     * Set by validate only for a named sync user that UserManager finds; doAction clears it before
     * each action, so a name and picture appear only when this request looked that user up.
     */
    private UserProfile syncUserProfile;

    String selector;
    String jql;
    String bsh;

    String filterJql;

    boolean joinFilters;

    boolean isCommentEvent;
    boolean isInternalComment;
    boolean isSimpleComment;
    boolean isLinkEvent;

    boolean checkEventList;
    boolean ignoreEventList;
    /**
     * Event type ids from the eventList parameter; only plain digit strings are kept, and the Set
     * drops repeats.
     */
    Set<Long> eventList = new HashSet<Long>();

    /**
     * Selector links decoded from id-outward-subtask strings; getSelectedLinks turns them back
     * into that form for the template.
     */
    List<SelectorLinkModel> links = new ArrayList<SelectorLinkModel>();

    /**
     * Filter ids from the filters parameter in request order; as a List it keeps repeated ids.
     */
    List<Integer> filters = new ArrayList<Integer>();


    AbstractCreateEditConfig(
            I18nResolver i18n,
            UserManager userManager,
            TemplateRenderer renderer,
            LoginUriProvider loginUriProvider,
            ProjectManager projectManager,
            ConstantsManager constantsManager,
            CustomFieldManager customFieldManager,
            FieldManager fieldManager,
            IssueLinkTypeManager issueLinkTypeManager,
            SubTaskManager subTaskManager,
            JiraBaseUrls baseUrls,
            PluginLicenseManager licenseManager,
            EventTypeManager eventTypeManager,
            ConfigService configService,
            FieldPairService fieldPairService,
            FilterService filterService
    ) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);

        this.configService = configService;
        this.fieldPairService = fieldPairService;
        this.filterService = filterService;

        this.projectManager = projectManager;
        this.constantsManager = constantsManager;
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.subTaskManager = subTaskManager;
        this.eventTypeManager = eventTypeManager;

        // Created here instead of being injected; the same instance checks both the selector JQL
        // and the filter JQL.
        this.gratyJqlUtil = new GratyJqlUtil();

        // Where the servlet sends the user after a finished action: the config list.
        DEFAULT_REDIRECT = "/fsync/configs";
    }


    /**
     * A key counts as a field when it is in FieldPairModel.ALLOWED_FIELDS or names a custom field
     * that CustomFieldManager can find; any other key, including an unknown customfield_ id, gives
     * false.
     */
    private boolean isExistsField(String key) {
        if (FieldPairModel.ALLOWED_FIELDS.contains(key)) {
            return true;
        } else if (key.startsWith("customfield_")) {
            return customFieldManager.getCustomFieldObject(key) != null;
        } else {
            return false;
        }
    }


    /**
     * Versions may go to an entry of DESTINATION_FOR_VERSIONS. They may also go to a custom field
     * whose type key is in DESTINATION_FOR_VERSIONS. An unknown custom field id gives false.
     */
    private boolean validDestinationForVersion(String destination) {
        if (DESTINATION_FOR_VERSIONS.contains(destination)) {
            return true;
        } else if (destination.startsWith("customfield_")) {
            CustomField field = customFieldManager.getCustomFieldObject(destination);
            if (field != null) {
                return DESTINATION_FOR_VERSIONS.contains(field.getCustomFieldType().getKey());
            }
        }
        return false;
    }


    /**
     * Runs every rule without stopping at the first failure, so one pair can add several messages
     * under fieldPairs, and the result is false if any rule fails. For example, comment to comment
     * passes, attachment to attachment or to comment passes, and attachment to any other field
     * fails the attachment rule. An unknown key still goes through the type rules after the
     * existence error.
     */
    private boolean validateFieldPair(String source, String destination) {
        boolean out = true;

        if (!isExistsField(source) || !isExistsField(destination)) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.source_and_destination_required"));
            out = false;
        }

        if (source.equals("attachment") && !destination.equals("attachment") && !destination.equals("comment")) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.destination_for_attachment"));
            out = false;
        }

        if (source.equals("comment") && !destination.equals("comment")) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.destination_for_comment"));
            out = false;
        }

        // Both version fields share one destination rule, which validDestinationForVersion
        // decides.
        if ((source.equals("fixVersions") || source.equals("versions")) && !validDestinationForVersion(destination)) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.destination_for_versions"));
            out = false;
        }

        if (source.equals("components") && !destination.equals("components")) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.destination_for_components"));
            out = false;
        }

        if (source.equals("security") && !destination.equals("security")) {
            addError("fieldPairs", i18n.getText("fsync.vm.text.destination_for_security"));
            out = false;
        }

        return out;
    }


    private void validateBeanShell(String script) {
        StringReader reader = new StringReader(script);
        // Each Line() call consumes one statement and popNode discards its node, because the tree
        // is not used here and the script is not evaluated, only parsed.
        Parser parser = new Parser(reader);

        // Parse statement by statement until end of input; syntax errors are reported
        try {
            while (!parser.Line()) parser.popNode();
        } catch (Exception | Error e) {
            // Error is caught as well as Exception, so a parser failure thrown as an Error still
            // becomes a selector message with the parser's own text.
            addError("selector", e.getMessage());
        }
    }


    /**
     * Fills every form field from the request and returns true only when no error was recorded. A
     * parameter that was not sent leaves its string field null, and a flag is true only for the
     * exact value enable, so an unticked checkbox gives false.
     */
    boolean validate(HttpServletRequest request) {
        // Clearing first keeps errors and collection entries from an earlier call out of this one.
        errors.clear();

        projects.clear();
        issueTypes.clear();
        fieldPairs.clear();
        links.clear();
        filters.clear();
        eventList.clear();

        name = request.getParameter("name");
        if (name == null || name.isEmpty())
            addError("name", i18n.getText("fsync.vm.field.name.required"));

        description = request.getParameter("description");

        selector = request.getParameter("selector");
        jql = request.getParameter("jql");
        bsh = request.getParameter("bsh");

        filterJql = request.getParameter("filterJql");
        // The filter JQL is optional: null or blank adds no error. The trimmed value is what gets
        // stored, so a whitespace-only value becomes an empty string.
        if (filterJql != null) {
            filterJql = filterJql.trim();
            if (!filterJql.isEmpty()) {
                List<String> filterJqlErrors = gratyJqlUtil.validate(filterJql);
                if (!filterJqlErrors.isEmpty())
                    addError("filterJql", StringUtils.join(filterJqlErrors, ", "));
            }
        }

        joinFilters = "enable".equals(request.getParameter("joinFilters"));

        isCommentEvent = "enable".equals(request.getParameter("isCommentEvent"));
        isInternalComment = "enable".equals(request.getParameter("isInternalComment"));
        isSimpleComment = "enable".equals(request.getParameter("isSimpleComment"));
        isLinkEvent = "enable".equals(request.getParameter("isLinkEvent"));

        checkEventList = "enable".equals(request.getParameter("checkEventList"));
        ignoreEventList = "enable".equals(request.getParameter("ignoreEventList"));
        String[] eventListString = request.getParameterValues("eventList");
        if (eventListString != null) {
            for (String s : eventListString) {
                // In commons-lang, StringUtils.isNumeric treats an empty string as numeric, so the
                // isEmpty check keeps Long.parseLong from receiving one. Values with a sign or
                // other characters, such as -1, are skipped without an error.
                if (!s.isEmpty()) {
                    if (StringUtils.isNumeric(s)) {
                        eventList.add(Long.parseLong(s));
                    }
                }
            }
        }

        String[] linksList = request.getParameterValues("links");
        if (linksList != null) {
            for (String linkName : linksList) {
                // Each value has the form id-outward-subtask. For example, 10000-1-0 gives id
                // 10000, outward true and subtask false, and anything but 1 counts as false.
                // Values without exactly three parts are skipped, and a non-numeric id makes
                // Long.parseLong throw.
                String[] parts = linkName.split("-");
                if (parts.length == 3) {
                    links.add(new SelectorLinkModel(
                            Long.parseLong(parts[0]),
                            "1".equals(parts[1]),
                            "1".equals(parts[2])
                    ));
                }
            }
        }

        // Links are parsed before this switch so the links case can test them. An unknown selector
        // value gets the same required message as a missing one, and JQL errors from GratyJqlUtil
        // are joined with commas into one message.
        if (selector == null) {
            addError("selector", i18n.getText("fsync.vm.field.selector.required"));
        } else
            switch (selector) {
                case "jql":
                    if (jql == null || jql.isEmpty()) {
                        addError("selector", i18n.getText("fsync.vm.field.jql.required"));
                    } else {
                        List<String> jqlErrors = gratyJqlUtil.validate(jql);
                        if (!jqlErrors.isEmpty())
                            addError("selector", StringUtils.join(jqlErrors, ", "));
                    }
                    break;
                case "bsh":
                    if (bsh == null || bsh.isEmpty()) {
                        addError("selector", i18n.getText("fsync.vm.field.bsh.required"));
                    } else {
                        validateBeanShell(bsh);
                    }
                    break;
                case "links":
                    if (links.isEmpty()) {
                        addError("selector", i18n.getText("fsync.vm.field.links.required"));
                    }
                    break;
                default:
                    addError("selector", i18n.getText("fsync.vm.field.selector.required"));
            }

        String[] projectIds = request.getParameterValues("projectIds");
        if (projectIds == null || projectIds.length == 0) {
            addError("projectIds", i18n.getText("fsync.vm.field.project.required"));
        } else {
            // Each id is trimmed and parsed, and the Set drops repeats; a value that is not a
            // number throws NumberFormatException out of validate instead of adding an error.
            for (String pId : projectIds) projects.add(Long.parseLong(pId.trim()));
        }

        String[] issueTypeIds = request.getParameterValues("issueTypeIds");
        if (issueTypeIds == null || issueTypeIds.length == 0) {
            addError("issueTypeIds", i18n.getText("fsync.vm.field.issue_type.required"));
        } else {
            for (String tId : issueTypeIds) issueTypes.add(tId.trim());
        }

        notificationEnable = "enable".equals(request.getParameter("notificationEnable"));

        syncUser = request.getParameter("syncUser");
        // The value current needs no lookup. Any other name must resolve through UserManager;
        // otherwise syncUserProfile stays null and a not-found error is added.
        if (syncUser == null) {
            addError("syncUser", i18n.getText("fsync.vm.field.sync_user.required"));
        } else if (!"current".equals(syncUser)) {
            syncUserProfile = userManager.getUserProfile(syncUser);
            if (syncUserProfile == null) {
                addError("syncUser", i18n.getText("fsync.vm.field.sync_user.not_found"));
            }
        }

        // Field pairs arrive as parameter names, not values: field-pair-comment-comment gives
        // source comment and destination comment. The rest of the name is split on dashes, so a
        // key containing a dash gives more than two parts and is skipped without a message. Only
        // pairs that pass validateFieldPair are kept, in the order the names are enumerated.
        Enumeration<String> enumer = request.getParameterNames();
        while (enumer.hasMoreElements()) {
            String key = enumer.nextElement();
            if (key.startsWith("field-pair-")) {
                String[] parts = key.replaceFirst("field-pair-", "").split("-");
                if (parts.length != 2) continue;
                if (validateFieldPair(parts[0], parts[1]))
                    fieldPairs.add(new FieldPairModel(parts[0], parts[1]));
            }
        }
        if (fieldPairs.isEmpty())
            addError("fieldPairs", i18n.getText("fsync.vm.field.field-pair.required"));

        String[] filterList = request.getParameterValues("filters");
        if (filterList != null) {
            // Integer.parseInt is applied without a check, so a non-numeric filter id throws
            // rather than adding an error.
            for (String filterId : filterList) filters.add(Integer.parseInt(filterId));
        }

        // Called after all field checks and just before errors is read for the result.
        validLicence();

        return errors.isEmpty();
    }


    private List<CustomField> getCustomFields() {
        return customFieldManager.getCustomFieldObjects();
    }


    /**
     * Builds one Field per ALLOWED_FIELDS entry, looked up by id through FieldManager, in that
     * collection's iteration order.
     */
    private List<Field> getFields() {
        List<Field> out = new ArrayList<Field>();
        for (String f : FieldPairModel.ALLOWED_FIELDS) out.add(fieldManager.getField(f));
        return out;
    }


    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Cleared before the subclass runs so a profile looked up for an earlier request is not
        // shown; only a validate call in this request can set it again.
        syncUserProfile = null;
        doCreateEditAction(request, response);

        // Params are filled after the action, from whatever the subclass and validate left in the
        // fields, so a failed submission shows the entered values again.
        params.put("name", name);
        params.put("description", description);
        params.put("projectIds", projects);
        params.put("issueTypeIds", issueTypes);
        params.put("notificationEnable", notificationEnable);
        params.put("syncUser", syncUser);
        // Name and picture are added only for a user found by lookup. For current, or for an
        // unknown user, the template gets just syncUser. The picture is requested at 16 by 16.
        if (syncUserProfile != null) {
            params.put("syncUserFullName", syncUserProfile.getFullName());
            params.put("syncUserPicture", syncUserProfile.getProfilePictureUri(16, 16));
        }

        params.put("selector", selector);
        params.put("jql", jql);
        params.put("filterJql", filterJql);
        params.put("bsh", bsh);
        // Sent as strings in the same id-outward-subtask form validate parses, not as
        // SelectorLinkModel objects.
        params.put("links", getSelectedLinks());

        params.put("jiraLinks", issueLinkTypeManager.getIssueLinkTypes());
        params.put("jiraSubTasks", subTaskManager.getSubTaskIssueTypeObjects());
        params.put("projects", projectManager.getProjectObjects());
        params.put("issueTypes", constantsManager.getAllIssueTypeObjects());
        params.put("fieldPairs", fieldPairs);
        params.put("customFields", getCustomFields());
        params.put("fields", getFields());
        params.put("allFilters", filterService.getFilterModels());
        params.put("filters", filters);
        params.put("joinFilters", joinFilters);
        params.put("isCommentEvent", isCommentEvent);
        params.put("isInternalComment", isInternalComment);
        params.put("isSimpleComment", isSimpleComment);
        params.put("isLinkEvent", isLinkEvent);

        params.put("checkEventList", checkEventList);
        params.put("ignoreEventList", ignoreEventList);
        params.put("eventList", eventList);
        params.put("allEventList", eventTypeManager.getEventTypes());
    }


    /**
     * Runs the create or edit step: it may set the form fields and call validate, and doAction
     * reads the fields once it returns.
     */
    abstract void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException;


    /**
     * Inverse of the link parsing in validate: id 10000 with outward true and subtask false gives
     * 10000-1-0.
     */
    private List<String> getSelectedLinks() {
        List<String> out = new ArrayList<String>();
        for (SelectorLinkModel link : links) {
            out.add(link.getId().toString() + "-" + (link.isOutward() ? "1" : "0") + "-" + (link.isSubtask() ? "1" : "0"));
        }
        return out;
    }

}
