/*
 * Creates a new filter. It resets the shared form state on every request. When the form is
 * submitted with "create" and passes validation, it stores the filter with its projects and issue
 * types, saves its conditions against the new filter, and redirects to the filter list. Otherwise
 * the inherited doAction renders the create template with the current state.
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

public class CreateFilter extends AbstractCreateEditFilter {

    @Autowired
    CreateFilter(@ComponentImport I18nResolver i18n,
                 @ComponentImport UserManager userManager,
                 @ComponentImport TemplateRenderer renderer,
                 @ComponentImport LoginUriProvider loginUriProvider,
                 @ComponentImport ProjectManager projectManager,
                 @ComponentImport ConstantsManager constantsManager,
                 @ComponentImport CustomFieldManager customFieldManager,
                 @ComponentImport FieldManager fieldManager,
                 @ComponentImport JiraBaseUrls baseUrls,
                 @ComponentImport PluginLicenseManager licenseManager,
                 FilterService filterService) {
        super(i18n, userManager, renderer, loginUriProvider, projectManager, constantsManager, customFieldManager,
                fieldManager, baseUrls, licenseManager, filterService);
        templateName = "/templates/filter/create.vm";
    }

    @Override
    protected void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The form fields live on the servlet instance, so they are reset here; otherwise a plain
        // visit would show values left by an earlier request.
        name = null;
        projects.clear();
        issueTypes.clear();
        filterConditions.clear();

        // Because of the short-circuit, validate runs only when "create" is present. On failure
        // the fields keep the submitted values and the errors, and the template shows them.
        if (request.getParameter("create") != null && this.validate(request)) {
            // The filter row is created first because the conditions are saved against the
            // returned model. The field then takes the returned list, so later code sees what was
            // saved.
            FilterModel filter = filterService.create(name, projects, issueTypes);
            filterConditions = filterService.updateConditions(filter, filterConditions);
            defaultRedirect(response);
        }
    }

}
