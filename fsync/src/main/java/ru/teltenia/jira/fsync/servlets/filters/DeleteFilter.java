/*
 * Deletes a stored filter in two steps. A request with a valid "id" shows a confirmation page
 * listing the filter and the configs its model returns. A request that also carries "delete"
 * removes the filter and redirects to the filter list. A missing or unknown id also sends the user
 * back to that list.
 */
package ru.teltenia.jira.fsync.servlets.filters;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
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
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class DeleteFilter extends AbstractServlet {

    private final FilterService filterService;

    @Autowired
    public DeleteFilter(@ComponentImport I18nResolver i18n,
                        @ComponentImport UserManager userManager,
                        @ComponentImport TemplateRenderer renderer,
                        @ComponentImport LoginUriProvider loginUriProvider,
                        @ComponentImport JiraBaseUrls baseUrls,
                        @ComponentImport PluginLicenseManager licenseManager,
                        FilterService filterService) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);
        this.filterService = filterService;
        templateName = "/templates/filter/delete.vm";
        DEFAULT_REDIRECT = "/fsync/filters";
    }

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FilterModel filterModel = null;
        Integer id = null;

        String sID = request.getParameter("id");
        if (sID != null) {
            // A non-numeric id makes Integer.parseInt throw NumberFormatException, so no lookup
            // takes place.
            id = Integer.parseInt(sID);
            filterModel = filterService.getFilterModel(id);
        }


        // Covers both a missing "id" parameter and an id for which no filter is found.
        if (filterModel == null) {
            defaultRedirect(response);
            return;
        }

        // The delete happens only when "delete" is present, and by then id is non-null because
        // filterModel was found. Without it, the request falls through to the confirmation page.
        if (request.getParameter("delete") != null) {
            filterService.delete(id);
            defaultRedirect(response);
            return;
        }

        params.put("filter", filterModel);
        // The configs from getConfigModels are shown on the confirmation page before the user
        // confirms the delete.
        params.put("configs", filterModel.getConfigModels());
    }

}
