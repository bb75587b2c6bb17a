/*
 * Serves the edit page of one stored filter: it reads the id parameter, loads the FilterModel
 * through FilterService and redirects when none exists. Without an update parameter it copies the
 * model's name, projects, issue types and conditions into the inherited form fields for edit.vm.
 * With one it runs validate and, on success, saves the fields and conditions and redirects.
 */
package ru.teltenia.jira.fsync.servlets.filters;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.fsync.models.FilterModel;
import ru.teltenia.jira.fsync.services.FilterService;

public class EditFilter extends AbstractCreateEditFilter {

    /**
     * Assigned only when the request has an id parameter; a request without one uses the value
     * left on this instance by an earlier call.
     */
    private Integer id;

    @Autowired
    EditFilter(@ComponentImport I18nResolver i18n,
               @ComponentImport UserManager userManager,
               @ComponentImport TemplateRenderer renderer,
               @ComponentImport LoginUriProvider loginUriProvider,
               @ComponentImport ProjectManager projectManager,
               @ComponentImport ConstantsManager constantsManager,
               @ComponentImport CustomFieldManager customFieldManager,
               @ComponentImport FieldManager fieldManager,
               @ComponentImport JiraBaseUrls baseUrls,
               @ComponentImport PluginLicenseManager licenseManager,
               FilterService filterService
    ) {
        super(i18n, userManager, renderer, loginUriProvider, projectManager, constantsManager,
                customFieldManager, fieldManager, baseUrls, licenseManager, filterService);
        templateName = "/templates/filter/edit.vm";
    }

    @Override
    protected void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String sID = request.getParameter("id");
        if (sID != null) {
            // A non-numeric id makes parseInt throw NumberFormatException, which is not caught
            // here.
            id = Integer.parseInt(sID);
        }
        FilterModel filterModel = filterService.getFilterModel(id);
        if (filterModel == null) {
            defaultRedirect(response);
            return;
        }
        filterConditions = filterModel.getFilterConditions();
        // When validate returns false nothing is saved and no redirect is sent here.
        if (request.getParameter("update") != null) {
            if (validate(request)) {
                filterModel = filterService.update(id, name, projects, issueTypes);
                // Conditions are written against the model that update returns.
                filterService.updateConditions(filterModel, filterConditions);
                defaultRedirect(response);
            }
        } else {
            // Fills the form with the stored values so the page opens with them.
            name = filterModel.getName();
            projects = filterModel.getProjectIds();
            issueTypes = filterModel.getIssueTypeIds();
            filterConditions = filterModel.getFilterConditions();
        }
    }

}
