/*
 * Shows a paged list of sync errors, optionally narrowed to one config. The "limit", "start" and
 * "configFilter" request parameters are stored in fields of the servlet. The offset is then
 * rounded down to the start of a page, and the browser is redirected to the bare URL. The next
 * request, which has no query string, reads one page of errors and the total count using the
 * stored values, and fills the template parameters. The page helpers getCurrentPage, getPages and
 * getEnd are public and are also passed to the template as "action".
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
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.IntRange;
import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.ErrorModel;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.ErrorService;
import ru.teltenia.jira.fsync.servlets.AbstractServlet;

public class BrowseErrors extends AbstractServlet {

    private final ErrorService errorService;
    private final ConfigService configService;

    /**
     * These values live on the servlet instance rather than the request, so a value set by one
     * request stays in force for later requests to this servlet.
     */
    private Integer configFilter;
    private Integer OFFSET = 0;
    private Integer LIMIT = 50;

    @Autowired
    public BrowseErrors(@ComponentImport I18nResolver i18n,
                        @ComponentImport UserManager userManager,
                        @ComponentImport TemplateRenderer renderer,
                        @ComponentImport LoginUriProvider loginUriProvider,
                        @ComponentImport JiraBaseUrls baseUrls,
                        @ComponentImport PluginLicenseManager licenseManager,
                        ConfigService configService,
                        ErrorService errorService) {
        super(i18n, userManager, renderer, loginUriProvider, baseUrls, licenseManager);
        this.configService = configService;
        this.errorService = errorService;
        templateName = "/templates/error/browse.vm";
    }

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String limitString = request.getParameter("limit");
        // A limit below 1 is ignored, so the stored page size never divides by zero.
        if (limitString != null && !limitString.isEmpty() && Integer.parseInt(limitString) > 0) {
            // Integer.parseInt throws NumberFormatException on a non-numeric limit, both in the
            // check above and here.
            LIMIT = Integer.parseInt(request.getParameter("limit"));
        }

        String startString = request.getParameter("start");
        if (startString != null && !startString.isEmpty()) {
            OFFSET = Integer.parseInt(request.getParameter("start"));
        }

        String configFilterString = request.getParameter("configFilter");
        // An absent parameter keeps the previous filter, while an empty value clears it to show
        // errors from all configs.
        if (configFilterString != null) {
            if (!configFilterString.isEmpty()) {
                configFilter = Integer.parseInt(request.getParameter("configFilter"));
            } else {
                configFilter = null;
            }
        }

        // align the offset to the start of a page
        int delta = OFFSET % LIMIT;
        // For example, OFFSET 120 with LIMIT 50 gives delta 20, so OFFSET becomes 100, the start
        // of page 3.
        if (delta > 0) {
            OFFSET = OFFSET - delta;
        }

        // parameters are kept in the servlet state, so reload without the query string
        if (request.getQueryString() != null) {
            response.sendRedirect(request.getRequestURI());
            return;
        }

        List<ConfigModel> configs = configService.getConfigModels();
        List<ErrorModel> errors = errorService.getErrors(OFFSET, LIMIT, configFilter);
        int size = errorService.getErrorsSize(configFilter);

        params.put("size", size);
        params.put("limit", LIMIT);
        // The template gets a one-based position, so offset 100 is shown as 101.
        params.put("offset", (OFFSET + 1));
        params.put("errorModels", errors);
        params.put("configs", configs);
        params.put("configFilter", configFilter);
        params.put("current_page", getCurrentPage());
        params.put("pages", getPages(size));
        params.put("action", this);
    }

    /**
     * Page numbers start at 1: OFFSET 100 with LIMIT 50 gives 100 / 50 + 1 = 3.
     */
    public Integer getCurrentPage() {
        return OFFSET / LIMIT + 1;
    }

    /**
     * Maps each page number to its starting offset. With size 120 and LIMIT 50, pages_num is 119 /
     * 50 + 1 = 3, giving {1: 0, 2: 50, 3: 100}. With size 0, (-1) / 50 truncates to 0, so there is
     * still one page {1: 0}.
     */
    public HashMap getPages(int size) {
        HashMap<Integer, Integer> out = new HashMap<>();
        int pages_num = (size - 1) / LIMIT + 1;
        int current_offset = 0;
        for (int number : new IntRange(1, pages_num).toArray()) {
            out.put(number, current_offset);
            current_offset += LIMIT;
        }

        return out;
    }

    /**
     * If size exceeds LIMIT, the end is OFFSET + LIMIT, otherwise OFFSET + size. With OFFSET 100
     * and LIMIT 50, size 120 gives 150 and size 30 gives 130.
     */
    public int getEnd(int size) {
        if (size > LIMIT) {
            return (LIMIT + OFFSET);
        } else {
            return (OFFSET + size);
        }
    }

}
