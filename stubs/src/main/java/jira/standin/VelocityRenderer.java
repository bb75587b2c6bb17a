// Stand-in for the template renderer: renders a plugin's .vm resources from its class loader with Velocity 1.7.
package jira.standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class VelocityRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    private final Host host;

    VelocityRenderer(ClassLoader loader, Host host) {
        this.host = host;
        engine.setProperty("resource.loader", "plugin");
        engine.setProperty("plugin.resource.loader.instance", new PluginResources(loader));
        engine.setProperty("input.encoding", "UTF-8");
        engine.setProperty("output.encoding", "UTF-8");
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.JdkLogChute");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName.replaceAll("^/+", "")).merge(context(context), writer);
        writer.flush();
    }

    private VelocityContext context(Map<String, Object> params) {
        VelocityContext context = new VelocityContext();
        context.put("i18n", host.i18n);
        context.put("baseurl", host.baseUrl());
        params.forEach(context::put);
        return context;
    }

    /** Velocity resource loader over one plugin's class loader. */
    static class PluginResources extends ResourceLoader {
        private final ClassLoader loader;

        PluginResources(ClassLoader loader) {
            this.loader = loader;
        }

        @Override
        public void init(ExtendedProperties configuration) {
        }

        @Override
        public InputStream getResourceStream(String source) {
            InputStream in = loader.getResourceAsStream(source.replaceAll("^/+", ""));
            if (in == null) throw new ResourceNotFoundException("No template " + source);
            return in;
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return false;
        }

        @Override
        public long getLastModified(Resource resource) {
            return 0;
        }
    }
}
