/*
 * Shows the list of sync configs. When the request carries an id and a state of true or false, it
 * first switches that config on or off through ConfigService and redirects back to the list. If no
 * switch was asked for, or activate returns false, it puts the configs, the avatar service and the
 * small avatar size into params for the template.
 */
package ru.teltenia.jira.fsync.servlets.configs;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class BrowseConfigs extends AbstractServlet {
    private final ConfigService configService;

    /**
     * Taken from ComponentAccessor when the servlet is built, not injected, and passed to the
     * template as is.
     */
    private final AvatarService avatarService = ComponentAccessor.getAvatarService();


    @Autowired
    public BrowseConfigs(
            @ComponentImport I18nResolver i18n,
            @ComponentImport UserManager userManager,
            @ComponentImport TemplateRenderer renderer,
            @ComponentImport LoginUriProvider loginUriProvider,
            @ComponentImport JiraBaseUrls baseUrls,
            @ComponentImport PluginLicenseManager licenseManager,
            ConfigService configService
    ) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);

        templateName = "/templates/config/browse.vm";
        DEFAULT_REDIRECT = "/fsync/configs";

        this.configService = configService;
    }


    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String state = request.getParameter("state");
        String stringId = request.getParameter("id");

        // A state other than true or false is ignored and the list is shown. A non-numeric id
        // makes Integer.parseInt throw. The redirect happens only when activate returns true;
        // otherwise control falls through to the listing.
        if (stringId != null && !stringId.isEmpty() && state != null) {
            int id = Integer.parseInt(stringId);
            if (state.equals("true")) {
                if (configService.activate(id, true)) {
                    defaultRedirect(response); return;
                }
            } else if (state.equals("false")) {
                if (configService.activate(id, false)) {
                    defaultRedirect(response); return;
                }
            }
        }

        List<ConfigModel> configs = configService.getConfigModels();
        params.put("configs", configs);
        params.put("avatarService", avatarService);
        params.put("avatarSize", Avatar.Size.SMALL);
    }
}
