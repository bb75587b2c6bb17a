/*
 * Holds the form state and validation shared by the filter create and edit servlets. A subclass's
 * doCreateEditAction decides what to load or save and calls validate, which rebuilds name,
 * projects, issue types and conditions from the request and records errors. doAction then puts
 * that state into the template parameters, together with the lists of projects, issue types,
 * custom fields, allowed fields and conditions used to build the form. Because the state sits in
 * instance fields, each request must reset or refill it before it is read.
 */
package ru.teltenia.jira.fsync.servlets.filters;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import ru.teltenia.jira.fsync.models.FilterConditionModel;
import ru.teltenia.jira.fsync.services.FilterService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

abstract class AbstractCreateEditFilter extends AbstractServlet {

    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    final FilterService filterService;
    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;

    /**
     * Form state read by subclasses and by doAction. It lives on the servlet instance, so it is
     * shared across requests until cleared.
     */
    String name;
    Set<Long> projects = new HashSet<>();
    Set<String> issueTypes = new HashSet<>();
    List<FilterConditionModel> filterConditions = new ArrayList<>();

    AbstractCreateEditFilter(I18nResolver i18n,
                             UserManager userManager,
                             TemplateRenderer renderer,
                             LoginUriProvider loginUriProvider,
                             ProjectManager projectManager,
                             ConstantsManager constantsManager,
                             CustomFieldManager customFieldManager,
                             FieldManager fieldManager,
                             JiraBaseUrls baseUrls,
                             PluginLicenseManager licenseManager,
                             FilterService filterService) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);
        this.filterService = filterService;
        this.projectManager = projectManager;
        this.constantsManager = constantsManager;
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        DEFAULT_REDIRECT = "/fsync/filters";
    }

    /**
     * A key is accepted if it is one of the allowed built-in fields, or if it starts with
     * "customfield_" and the custom field manager finds a field with that key.
     */
    private boolean isExistsField(String key) {
        if (FilterConditionModel.ALLOWED_FIELDS.contains(key)) {
            return true;
        }

        if (key.startsWith("customfield_") && customFieldManager.getCustomFieldObject(key) != null) {
            return true;
        }

        return false;
    }

    /**
     * Both checks always run, so an unknown field and a bad condition are both reported for the
     * same parameter.
     */
    private boolean validateFilterCondition(String field, String condition, String value) {
        boolean out = true;

        if (!isExistsField(field)) {
            addError("filterField", i18n.getText("fsync.vm.text.field_not_found") + " " + field);
            out = false;
        }

        if (!FilterConditionModel.ALLOWED_CONDITIONS.containsKey(condition)) {
            addError("filterCondition", i18n.getText("fsync.vm.text.condition_not_allowed"));
            out = false;
        }

        return out;
    }

    boolean validate(HttpServletRequest request) {
        // Clears all state first, so values from an earlier request cannot leak into this one.
        errors.clear();
        filterConditions.clear();
        projects.clear();
        issueTypes.clear();

        name = request.getParameter("name");
        // A missing name records an error but parsing goes on, so the form can report every
        // problem at once.
        if (name == null || name.isEmpty()) {
            addError("name", i18n.getText("fsync.vm.field.name.required"));
        }

        String[] parts;
        Enumeration<String> enumer = request.getParameterNames();
        while (enumer.hasMoreElements()){
            String key = enumer.nextElement();

            // parameter name format: condition-<field>-<condition>-<value>-<flag>
            if (key.startsWith("condition-")) {
                // For example, "condition-status-eq-Open-1" gives [status, eq, Open, 1]. The parts
                // between the condition and the flag make the value, so "Open-Closed" stays whole.
                parts = key.replaceFirst("condition-", "").split("-");
                // Keys with fewer than four parts, such as "condition-status-eq", are skipped
                // without any error.
                if (parts.length < 4) continue;
                // Joins parts from index 2 up to the last part, which is excluded: [status, eq,
                // Open, Closed, 0] gives the value "Open-Closed".
                String value = StringUtils.join(parts, "-", 2, parts.length - 1);
                // An invalid condition is left out of the list, but its error is already recorded,
                // so validate returns false.
                if (!validateFilterCondition(parts[0], parts[1], value)) continue;

                // The flag is true only when the last part is exactly "1"; any other text gives
                // false.
                filterConditions.add(new FilterConditionModel(parts[0], parts[1], value, "1".equals(parts[parts.length - 1])));
            }
        }

        String[] projectIds = request.getParameterValues("projectIds");
        if (projectIds != null) {
            for (String pId: projectIds) {
                // Surrounding spaces are trimmed, and a non-numeric id makes Long.parseLong throw
                // NumberFormatException. The set drops duplicate ids.
                projects.add(Long.parseLong(pId.trim()));
            }
        }

        String[] issueTypeIds = request.getParameterValues("issueTypeIds");
        if (issueTypeIds != null) {
            for (String tId: issueTypeIds) {
                issueTypes.add(tId.trim());
            }
        }

        // True only when no check above recorded an error.
        return errors.isEmpty();
    }

    private List<CustomField> getCustomFields() {
        return customFieldManager.getCustomFieldObjects();
    }

    /**
     * Builds one entry per allowed built-in field name, in the order of ALLOWED_FIELDS, by looking
     * each name up in the field manager.
     */
    private List<Field> getFields() {
        List<Field> out = new ArrayList<>();

        for (String f: FilterConditionModel.ALLOWED_FIELDS) {
            out.add(fieldManager.getField(f));
        }

        return out;
    }

    abstract void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException;

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Runs first, so the parameters below show whatever state the subclass left, whether it
        // was loaded, submitted or reset. They are filled even after a redirect has been sent.
        doCreateEditAction(request, response);

        params.put("name", name);
        params.put("projectIds", projects);
        params.put("issueTypeIds", issueTypes);
        params.put("filterConditions", filterConditions);
        params.put("projects", projectManager.getProjectObjects());
        params.put("issueTypes", constantsManager.getAllIssueTypeObjects());
        params.put("customFields", getCustomFields());
        params.put("fields", getFields());
        params.put("conditions", FilterConditionModel.ALLOWED_CONDITIONS.entrySet());
    }

}
