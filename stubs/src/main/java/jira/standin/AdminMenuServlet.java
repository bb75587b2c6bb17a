// The host's admin menu page: every plugin's web-items whose conditions pass for the current user.
package jira.standin;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Lists web-items from every plugin in one flat list sorted by weight, ignoring each item's
 * section attribute, whereas Jira shows a web-item only under the section it names.
 */
class AdminMenuServlet extends HttpServlet {
    private final Host host;
    private final Map<Element, AbstractWebCondition> conditions = new IdentityHashMap<>();

    AdminMenuServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String[]> items = new ArrayList<>();
        for (Plugin plugin : host.plugins()) {
            for (Element item : plugin.descriptor.modules("web-item")) {
                if (!passes(plugin, item, "AND", new JiraHelper(req))) continue;
                Element label = Descriptor.children(item, "label").stream().findFirst().orElse(null);
                String text = label == null ? item.getAttribute("key")
                        : label.hasAttribute("key") ? host.i18n.getText(label.getAttribute("key")) : label.getTextContent().trim();
                String link = Descriptor.text(item, "link");
                String weight = item.getAttribute("weight");
                items.add(new String[]{weight.isEmpty() ? "0" : weight, text,
                        link != null && link.startsWith("/") ? host.baseUrl() + link : link, item.getAttribute("key")});
            }
        }
        items.sort(Comparator.comparingInt(i -> Integer.parseInt(i[0])));
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<html><head><title>Administration</title></head><body><h1>Administration</h1><ul>");
        for (String[] i : items) {
            out.println("<li id=\"" + esc(i[3]) + "\"><a href=\"" + esc(i[2]) + "\">" + esc(i[1]) + "</a></li>");
        }
        out.println("</ul></body></html>");
    }

    /** The element's condition and conditions children, joined by AND or OR; invert="true" negates one. */
    private boolean passes(Plugin plugin, Element parent, String type, JiraHelper helper) {
        boolean and = !"OR".equalsIgnoreCase(type);
        boolean any = false;
        for (Element e : Descriptor.children(parent, null)) {
            boolean result;
            if (e.getNodeName().equals("condition")) {
                result = condition(plugin, e).shouldDisplay(host.users.current(), helper);
            } else if (e.getNodeName().equals("conditions")) {
                result = passes(plugin, e, e.getAttribute("type"), helper);
            } else {
                continue;
            }
            if ("true".equals(e.getAttribute("invert"))) result = !result;
            if (and && !result) return false;
            if (!and && result) return true;
            any = true;
        }
        // An OR group with no condition children passes here, whereas the plugin framework's OR
        // composite condition shows nothing when it has no conditions that pass.
        return and || !any;
    }

    private synchronized AbstractWebCondition condition(Plugin plugin, Element e) {
        return conditions.computeIfAbsent(e, k -> {
            try {
                return plugin.create(k.getAttribute("class"));
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeHtml(s == null ? "" : s);
    }
}
