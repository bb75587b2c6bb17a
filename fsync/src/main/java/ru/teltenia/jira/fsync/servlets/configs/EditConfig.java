/*
 * Lets a user edit one stored sync config, working as the edit step of the shared create/edit
 * config servlet. Each request loads the config named by the "id" parameter and sends the user
 * back to the config list if it is missing. A request that carries "update" validates the
 * submitted form into the inherited fields and, if it passes, saves the config, its selector links
 * and its field pairs in turn. Any other request copies the stored values into those same fields
 * so the edit template starts from the saved config.
 */
package ru.teltenia.jira.fsync.servlets.configs;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.FieldPairService;
import ru.teltenia.jira.fsync.services.FilterService;

/**
 * Only the request-specific step lives here; the form fields, validate and rendering are
 * inherited, so the field names below must match the parent's.
 */
public class EditConfig extends AbstractCreateEditConfig {

    /**
     * Kept on the servlet instance and overwritten at the start of every request, so it only holds
     * the current request's id.
     */
    private Integer id;

    @Autowired
    EditConfig(@ComponentImport I18nResolver i18n,
               @ComponentImport UserManager userManager,
               @ComponentImport TemplateRenderer renderer,
               @ComponentImport LoginUriProvider loginUriProvider,
               @ComponentImport ProjectManager projectManager,
               @ComponentImport ConstantsManager constantsManager,
               @ComponentImport CustomFieldManager customFieldManager,
               @ComponentImport FieldManager fieldManager,
               @ComponentImport IssueLinkTypeManager issueLinkTypeManager,
               @ComponentImport SubTaskManager subTaskManager,
               @ComponentImport JiraBaseUrls baseUrls,
               @ComponentImport PluginLicenseManager licenseManager,
               @ComponentImport EventTypeManager eventTypeManager,
               ConfigService configService,
               FieldPairService fieldPairService,
               FilterService filterService) {
        super(i18n, userManager, renderer, loginUriProvider, projectManager, constantsManager, customFieldManager,
                fieldManager, issueLinkTypeManager, subTaskManager, baseUrls, licenseManager, eventTypeManager,
                configService, fieldPairService, filterService);
        // The parent renders this template after doCreateEditAction unless a redirect was sent;
        // DEFAULT_REDIRECT is the config list.
        templateName = "/templates/config/edit.vm";
        DEFAULT_REDIRECT = "/fsync/configs";
    }

    @Override
    protected void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String sID = request.getParameter("id");
        // A missing "id" gives null, while a non-numeric value makes Integer.valueOf throw
        // NumberFormatException before any lookup.
        id = sID != null ? Integer.valueOf(sID) : null;

        ConfigModel configModel = configService.getConfigModel(id);
        // An unknown id sends the user to the config list and stops here, so no form field is
        // filled from a stale config.
        if (configModel == null) {
            defaultRedirect(response);
            return;
        }

        // Set from the stored model before either branch, so both the update and the plain view
        // start from the saved field pairs and selector links.
        fieldPairs = configModel.getFieldPairs();
        links = configModel.getSelectorLinks();
        if (request.getParameter("update") != null) {
            // If validation fails nothing is saved and no redirect is sent, so the request goes on
            // to the edit template.
            if (this.validate(request)) {
                // The config row is updated first, then its selector links and its field pairs,
                // which are both tied to the same loaded configModel; the redirect comes only
                // after all three calls.
                configService.update(
                        id, name, description, projects, issueTypes, notificationEnable, syncUser, selector, jql, bsh,
                        filterJql, filters, joinFilters, isCommentEvent, isInternalComment, isSimpleComment,
                        isLinkEvent, checkEventList, ignoreEventList, eventList
                );
                configService.updateSelectorLinks(links, configModel);

                fieldPairService.update(fieldPairs, configModel);

                defaultRedirect(response);
            }
        } else {
            // First view of the form: every editable field is filled from the stored config so the
            // template shows the current values.
            name = configModel.getName();
            description = configModel.getDescription();
            projects = configModel.getProjectIds();
            issueTypes = configModel.getIssueTypeIds();
            filters = configModel.getFilterModelIds();
            notificationEnable = configModel.isNotificationEnable();
            syncUser = configModel.getSyncUser();
            selector = configModel.getSelectorType();
            jql = configModel.getJql();
            filterJql = configModel.getFilterJql();
            bsh = configModel.getBsh();
            joinFilters = configModel.getJoinFilter();
            isCommentEvent = configModel.isCommentEvent();
            isInternalComment = configModel.isInternalComment();
            isSimpleComment = configModel.isSimpleCommentSync();
            isLinkEvent = configModel.isLinkEvent();
            checkEventList = configModel.isCheckEventList();
            ignoreEventList = configModel.isIgnoreEventList();
            eventList = configModel.getEventList();
        }
    }

}
