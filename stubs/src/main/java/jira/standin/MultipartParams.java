// Gives @MultipartFormParam resource parameters the named part of a multipart/form-data request as a FilePart.
package jira.standin;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.multipart.BodyPartEntity;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ext.Provider;

@Provider
public class MultipartParams implements InjectableProvider<MultipartFormParam, Parameter> {
    @Override
    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable<FilePart> getInjectable(ComponentContext ic, MultipartFormParam annotation, Parameter p) {
        return new AbstractHttpContextInjectable<FilePart>() {
            @Override
            public FilePart getValue(HttpContext context) {
                // Only the first part of a name is kept and the FilePart gives only its bytes,
                // unlike Atlassian REST, which can also inject every part of a name as a
                // Collection of FileParts.
                byte[] bytes = parts(context).get(annotation.value());
                return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
            }
        };
    }

    /** The request's parts by name, read once per request (the first part of each name). */
    private static Map<String, byte[]> parts(HttpContext context) {
        @SuppressWarnings("unchecked")
        Map<String, byte[]> parts = (Map<String, byte[]>) context.getProperties().get(MultipartParams.class.getName());
        if (parts != null) return parts;
        parts = new HashMap<>();
        FormDataMultiPart form = context.getRequest().getEntity(FormDataMultiPart.class);
        try {
            for (Map.Entry<String, List<FormDataBodyPart>> field : form.getFields().entrySet()) {
                try (InputStream in = ((BodyPartEntity) field.getValue().get(0).getEntity()).getInputStream()) {
                    parts.put(field.getKey(), in.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            form.cleanup();
        }
        context.getProperties().put(MultipartParams.class.getName(), parts);
        return parts;
    }
}
