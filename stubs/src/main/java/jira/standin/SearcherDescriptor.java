// A plugin's customfield-searcher module: renders the searcher's "search" and "view" velocity resources with the plugin's renderer.
package jira.standin;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

class SearcherDescriptor implements CustomFieldSearcherModuleDescriptor {
    private final TemplateRenderer renderer;
    private final Map<String, String> templates = new HashMap<>();

    SearcherDescriptor(TemplateRenderer renderer, Element module) {
        this.renderer = renderer;
        for (Element r : Descriptor.children(module, "resource")) {
            if ("velocity".equals(r.getAttribute("type"))) templates.put(r.getAttribute("name"), r.getAttribute("location"));
        }
    }

    @Override
    public String getSearchHtml(Map<String, Object> velocityParams) {
        return render("search", velocityParams);
    }

    @Override
    public String getViewHtml(Map<String, Object> velocityParams) {
        return render("view", velocityParams);
    }

    private String render(String name, Map<String, Object> params) {
        StringWriter out = new StringWriter();
        try {
            renderer.render(templates.get(name), params, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }
}
