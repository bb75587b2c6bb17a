/*
 * Deletes a single stored error by "id", or clears all errors when a "truncate" parameter is
 * present. It then always redirects back to the error list instead of rendering a page.
 */
package ru.teltenia.jira.fsync.servlets.errors;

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

import ru.teltenia.jira.fsync.services.ErrorService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class DeleteError extends AbstractServlet {

    private final ErrorService errorService;
    private Integer id;

    @Autowired
    public DeleteError(@ComponentImport I18nResolver i18n,
                       @ComponentImport UserManager userManager,
                       @ComponentImport TemplateRenderer renderer,
                       @ComponentImport LoginUriProvider loginUriProvider,
                       @ComponentImport JiraBaseUrls baseUrls,
                       @ComponentImport PluginLicenseManager licenseManager,
                       ErrorService errorService) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);
        this.errorService = errorService;
        DEFAULT_REDIRECT = "/fsync/errors";
    }

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) {
        String sID = request.getParameter("id");
        // A non-numeric id makes Integer.valueOf throw NumberFormatException, and a missing id
        // gives null.
        id = sID != null ? Integer.valueOf(sID) : null;

        // "truncate" takes priority. When it is present, any id is ignored. With neither
        // parameter, nothing is deleted.
        if (request.getParameter("truncate") != null) {
            errorService.truncate();
        } else if (id != null) {
            errorService.delete(id);
        }
    }

    @Override
    protected void sendResponse(HttpServletResponse response) throws IOException {
        defaultRedirect(response);
    }

}
