// Stand-in for JiraBaseUrls and SAL's LoginUriProvider: the host's base URL and its login page.
package jira.standin;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HostUrls implements JiraBaseUrls, LoginUriProvider {
    private final Host host;

    HostUrls(Host host) {
        this.host = host;
    }

    @Override
    public String baseUrl() {
        return host.baseUrl();
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl() + "/login.jsp?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
