// HTTP basic auth against the data file's users; a known user is the current user for the request.
package jira.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class BasicAuthFilter implements Filter {
    private final Users users;

    BasicAuthFilter(Users users) {
        this.users = users;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) req).getHeader("Authorization");
        HostUser user = null;
        // Without a Basic header the request goes on with no current user; only a Basic header
        // whose name and password fail Users.check gets the 401 challenge.
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            user = users.check(pair[0], pair.length > 1 ? pair[1] : "");
            if (user == null) {
                challenge((HttpServletResponse) resp);
                return;
            }
        }
        HostUser previous = users.current();
        users.setCurrent(user);
        try {
            chain.doFilter(req, resp);
        } finally {
            users.setCurrent(previous);
        }
    }

    static void challenge(HttpServletResponse resp) throws IOException {
        resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
