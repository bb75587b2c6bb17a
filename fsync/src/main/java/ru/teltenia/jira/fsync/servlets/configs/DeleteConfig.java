/*
 * Shows a delete confirmation for one config and deletes it when the request also carries a delete
 * parameter. A missing id, or one with no stored config, redirects to the config list. Otherwise
 * the config goes into params for the template.
 */
package ru.teltenia.jira.fsync.servlets.configs;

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

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class DeleteConfig extends AbstractServlet {
    private final ConfigService configService;

    @Autowired
    public DeleteConfig(
            @ComponentImport I18nResolver i18n,
            @ComponentImport UserManager userManager,
            @ComponentImport TemplateRenderer renderer,
            @ComponentImport LoginUriProvider loginUriProvider,
            @ComponentImport JiraBaseUrls baseUrls,
            @ComponentImport PluginLicenseManager licenseManager,
            ConfigService configService
    ) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);

        this.configService = configService;
        templateName = "/templates/config/delete.vm";
        DEFAULT_REDIRECT = "/fsync/configs";
    }


    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfigModel configModel = null;
        Integer id = null;

        // A non-numeric id makes Integer.parseInt throw. id is set only here, and the delete step
        // is reached only after a config was found, so id is never null there.
        String sID = request.getParameter("id");
        if (sID != null) {
            id = Integer.parseInt(sID);
            configModel = configService.getConfigModel(id);
        }

        if (configModel == null) {
            defaultRedirect(response); return;
        }

        // Only presence is checked, so any value of delete, even an empty one, triggers the
        // deletion.
        if (request.getParameter("delete") != null) {
            configService.delete(id);
            defaultRedirect(response); return;
        }

        params.put("config", configModel);
    }
}
