/*
 * Serves the new config form. Each request first sets the form fields either from the existing
 * config named by the clone parameter or back to empty defaults. If the create parameter is
 * present, validate then replaces the fields with the submitted values. When they are valid, the
 * servlet saves the config, its field pairs and its selector links and redirects to the list.
 * Otherwise doAction in the base class puts the fields into params, so the form is shown with what
 * was loaded or entered.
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
import ru.teltenia.jira.fsync.models.FieldPairModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.FieldPairService;
import ru.teltenia.jira.fsync.services.FilterService;

public class CreateConfig extends AbstractCreateEditConfig {

    @Autowired
    CreateConfig(
            @ComponentImport I18nResolver i18n,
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
            FilterService filterService
    ) {
        super(i18n, userManager, renderer, loginUriProvider, projectManager, constantsManager, customFieldManager, fieldManager, issueLinkTypeManager, subTaskManager, baseUrls, licenseManager, eventTypeManager, configService, fieldPairService, filterService);

        // Only the template is set here; the redirect target and services come from the base
        // constructor.
        templateName = "/templates/config/create.vm";
    }


    @Override
    protected void doCreateEditAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The clone parameter is optional. A non-numeric value makes Integer.parseInt throw, while
        // an id with no stored config gives null, and the form starts empty.
        String cloneId = request.getParameter("clone");
        ConfigModel sourceForClone = null;

        if (cloneId != null && !cloneId.isEmpty()) {
            sourceForClone = configService.getConfigModel(Integer.parseInt(cloneId));
        }

        // The copy keeps every setting of the source, but its name is the localized clone text, a
        // space and the source name. The collection fields are replaced by the objects the model
        // returns.
        if (sourceForClone != null) {
            name = i18n.getText("fsync.vm.text.clone") + " " + sourceForClone.getName();
            description = sourceForClone.getDescription();
            notificationEnable = sourceForClone.isNotificationEnable();
            projects = sourceForClone.getProjectIds();
            issueTypes = sourceForClone.getIssueTypeIds();
            fieldPairs = sourceForClone.getFieldPairs();
            selector = sourceForClone.getSelectorType();
            jql = sourceForClone.getJql();
            filterJql = sourceForClone.getFilterJql();
            bsh = sourceForClone.getBsh();
            syncUser = sourceForClone.getSyncUser();
            joinFilters = sourceForClone.getJoinFilter();
            links = sourceForClone.getSelectorLinks();
            filters = sourceForClone.getFilterModelIds();
            isCommentEvent = sourceForClone.isCommentEvent();
            isInternalComment = sourceForClone.isInternalComment();
            isSimpleComment = sourceForClone.isSimpleCommentSync();
            isLinkEvent = sourceForClone.isLinkEvent();
            checkEventList = sourceForClone.isCheckEventList();
            ignoreEventList = sourceForClone.isIgnoreEventList();
            eventList = sourceForClone.getEventList();
        } else {
            // Without a clone, every field is reset, because these instance fields still hold
            // whatever the servlet handled before; collections are cleared in place.
            name = null;
            description = null;
            notificationEnable = false;
            projects.clear();
            issueTypes.clear();
            fieldPairs.clear();
            selector = null;
            jql = null;
            filterJql = null;
            bsh = null;
            syncUser = null;
            joinFilters = false;
            isCommentEvent = false;
            isInternalComment = false;
            isSimpleComment = false;
            isLinkEvent = false;
            checkEventList = false;
            ignoreEventList = false;
            eventList.clear();
            links.clear();
            filters.clear();
        }

        // On submit, validate overwrites everything set above from the request, so clone values
        // only prefill the first display. A failed validation skips the save and the redirect and
        // leaves the entered values for the form.
        if (request.getParameter("create") != null) {
            if (validate(request)) {
                // The config is created first because the returned model is needed to attach each
                // field pair and the selector links to it.
                ConfigModel config = configService.create(
                        name,
                        description,
                        projects,
                        issueTypes,
                        notificationEnable,
                        syncUser,
                        selector,
                        jql,
                        bsh,
                        filterJql,
                        filters,
                        joinFilters,
                        isCommentEvent,
                        isInternalComment,
                        isSimpleComment,
                        isLinkEvent,
                        checkEventList,
                        ignoreEventList,
                        eventList
                );
                // One field pair record is created per validated pair, then the links are stored
                // for the same config; only after both does the user go to the list.
                for (FieldPairModel fieldPair : fieldPairs)
                    fieldPairService.create(fieldPair.getSourceKey(), fieldPair.getDestinationKey(), config);
                configService.updateSelectorLinks(links, config);

                defaultRedirect(response);
            }
        }
    }
}
