// The login page LoginUriProvider points to: asks for basic auth, then sends the user on to os_destination.
package jira.standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class LoginServlet extends HttpServlet {
    private final Users users;

    LoginServlet(Users users) {
        this.users = users;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (users.current() == null) {
            // Asks for basic auth in this stub, unlike Jira's login page, which shows a login
            // form.
            BasicAuthFilter.challenge(resp);
            return;
        }
        String destination = req.getParameter("os_destination");
        if (destination != null) {
            resp.sendRedirect(destination);
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().print("<html><body>Logged in as " + users.current().getUsername() + ".</body></html>");
    }
}
