/*
 * Lists all stored filters on the filter browse page. Any request with a query string is
 * redirected to the bare URL first, and no parameters are kept. The template gets the filter
 * models plus the avatar service and the small avatar size.
 */
package ru.teltenia.jira.fsync.servlets.filters;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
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

import ru.teltenia.jira.fsync.services.FilterService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class BrowseFilters extends AbstractServlet {

    private final FilterService filterService;

    /**
     * Injected through the constructor like the other components, then handed to the template
     * together with Avatar.Size.SMALL.
     */
    @ComponentImport
    private final AvatarService avatarService;

    @Autowired
    public BrowseFilters(@ComponentImport I18nResolver i18n,
                         @ComponentImport UserManager userManager,
                         @ComponentImport TemplateRenderer renderer,
                         @ComponentImport LoginUriProvider loginUriProvider,
                         @ComponentImport JiraBaseUrls baseUrls,
                         @ComponentImport PluginLicenseManager licenseManager,
                         @ComponentImport AvatarService avatarService,
                         FilterService filterService) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);
        this.filterService = filterService;
        this.avatarService = avatarService;
        templateName = "/templates/filter/browse.vm";
    }

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Unlike the error list, this servlet keeps no query parameters, so the redirect simply
        // drops them and renders a clean URL.
        if (request.getQueryString() != null) {
            response.sendRedirect(request.getRequestURI());
            return;
        }

        params.put("filters", filterService.getFilterModels());
        params.put("avatarService", avatarService);
        params.put("avatarSize", Avatar.Size.SMALL);
    }

}
