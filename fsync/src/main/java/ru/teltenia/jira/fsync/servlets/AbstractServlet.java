package ru.teltenia.jira.fsync.servlets;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for the admin pages. GET and POST both need a logged-in admin; then doAction fills params
 * and errors, and sendResponse renders templateName with them. Servlet paths in DEFAULT_REDIRECT
 * are relative to the host's /plugins/servlet.
 */
public abstract class AbstractServlet extends HttpServlet {
    protected final I18nResolver i18n;
    protected final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private final JiraBaseUrls baseUrls;
    private final PluginLicenseManager licenseManager;

    /**
     * Template values of the current request. errors and baseUrl are added by sendResponse.
     */
    protected final Map<String, Object> params = new HashMap<>();
    /**
     * Messages by form field, for example "fieldPairs" can hold one message per failed check.
     */
    protected final Map<String, List<String>> errors = new HashMap<>();
    protected String templateName;
    protected String DEFAULT_REDIRECT;

    public AbstractServlet(I18nResolver i18n,
                           UserManager userManager,
                           TemplateRenderer renderer,
                           LoginUriProvider loginUriProvider,
                           JiraBaseUrls baseUrls,
                           PluginLicenseManager licenseManager) {
        this.i18n = i18n;
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.baseUrls = baseUrls;
        this.licenseManager = licenseManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        process(request, response);
    }

    /**
     * Anonymous users are sent to the login page, which returns here; other non-admins get 403.
     * Requests to one servlet run one at a time, since params, errors and the form state of the
     * subclasses live in its instance fields.
     */
    private synchronized void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = userManager.getRemoteUsername(request);
        if (username == null) {
            String url = request.getRequestURL().toString();
            if (request.getQueryString() != null) {
                url += "?" + request.getQueryString();
            }
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(url)).toASCIIString());
            return;
        }
        if (!userManager.isAdmin(username)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        params.clear();
        errors.clear();
        doAction(request, response);
        sendResponse(response);
    }

    protected abstract void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException;

    /**
     * Nothing is rendered after a redirect, since the response is then already committed.
     */
    protected void sendResponse(HttpServletResponse response) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        params.put("errors", errors);
        params.put("baseUrl", baseUrls.baseUrl());
        response.setContentType("text/html;charset=UTF-8");
        renderer.render(templateName, params, response.getWriter());
    }

    protected void defaultRedirect(HttpServletResponse response) throws IOException {
        response.sendRedirect(baseUrls.baseUrl() + "/plugins/servlet" + DEFAULT_REDIRECT);
    }

    protected void addError(String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    /**
     * Adds the "licence" error unless a valid licence is present.
     */
    protected void validLicence() {
        if (!licenseManager.getLicense().isDefined() || !((PluginLicense) licenseManager.getLicense().get()).isValid()) {
            addError("licence", i18n.getText("fsync.vm.license.warning"));
        }
    }
}
