// The host's i18n texts (built in) and the loaded plugins' i18n resources, with {0}-style arguments.
package jira.standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class I18n implements I18nResolver, I18nHelper, I18nHelper.BeanFactory {
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    I18n() throws IOException {
        load(I18n.class.getClassLoader(), "jira/standin/host-i18n.properties");
    }

    /** Adds a plugin's i18n resource; location as the descriptor gives it ("a.b.i18n" or "a/b/i18n"). */
    void addBundle(ClassLoader loader, String location) throws IOException {
        load(loader, location.replace('.', '/') + ".properties");
    }

    private void load(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("No i18n resource " + resource);
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : p.stringPropertyNames()) texts.put(key, p.getProperty(key));
        }
    }

    @Override
    public String getText(String key) {
        return getText(key, (Object[]) null);
    }

    /** One set of texts for every user: the host speaks English only. */
    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return this;
    }

    /** The text for the key (the key itself when unknown), formatted with the arguments if any are given. */
    public String getText(String key, Object... args) {
        String text = texts.get(key);
        if (text == null) return key;
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
