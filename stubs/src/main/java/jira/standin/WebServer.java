// The host's HTTP side: Jetty on localhost, context /jira, the plugins' servlets and REST resources behind basic auth.
package jira.standin;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

public class WebServer {
    public static final String CONTEXT = "/jira";
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler handler = new ServletContextHandler();

    WebServer(Host host, int port) {
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        handler.setContextPath(CONTEXT);
        handler.addFilter(new FilterHolder(new BasicAuthFilter(host.users)), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new LoginServlet(host.users)), "/login.jsp");
        handler.addServlet(new ServletHolder(new AdminMenuServlet(host)), "/secure/admin/*");
        server.setHandler(handler);
    }

    /** Mounts the plugin's servlets at /plugins/servlet/<url-pattern> and its REST resources at /rest/<path>/<version>. */
    void add(Plugin plugin) throws Exception {
        for (Element servlet : plugin.descriptor.modules("servlet")) {
            Servlet instance = plugin.create(servlet.getAttribute("class"));
            ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), new PluginServlet(instance, plugin.loader));
            for (String pattern : Descriptor.texts(servlet, "url-pattern")) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        for (Element rest : plugin.descriptor.modules("rest")) {
            List<String> packages = Descriptor.texts(rest, "package");
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            config.getSingletons().add(new JacksonJsonProvider());
            config.getSingletons().add(new MultipartParams());
            for (String name : plugin.classNames(javax.ws.rs.Path.class.getName())) {
                if (packages.isEmpty() || packages.stream().anyMatch(p -> name.startsWith(p + "."))) {
                    config.getSingletons().add(plugin.create(name));
                }
            }
            // The module is mounted only under its declared version; Atlassian's REST plugin also
            // serves each module under /rest/<path>/latest, which this stub does not.
            String path = rest.getAttribute("path").replaceAll("^/+", "");
            handler.addServlet(new ServletHolder(rest.getAttribute("key"),
                            new PluginServlet(new ServletContainer(config), plugin.loader)),
                    "/rest/" + path + "/" + rest.getAttribute("version") + "/*");
        }
    }

    void start() throws Exception {
        server.start();
    }

    void stop() throws Exception {
        server.stop();
    }

    int port() {
        return connector.getLocalPort();
    }

    /** Runs a plugin's servlet with the plugin's class loader as the thread's context class loader. */
    static class PluginServlet extends HttpServlet {
        private final Servlet servlet;
        private final ClassLoader loader;

        PluginServlet(Servlet servlet, ClassLoader loader) {
            this.servlet = servlet;
            this.loader = loader;
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                servlet.init(config);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                servlet.service(req, resp);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }

        @Override
        public void destroy() {
            servlet.destroy();
        }
    }
}
