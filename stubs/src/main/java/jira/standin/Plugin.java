// One loaded plugin: its class loader, descriptor, ActiveObjects store and Spring context of components and modules.
package jira.standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

public class Plugin {
    public final String key;
    private final Path location;
    public final PluginClassLoader loader;
    public final Descriptor descriptor;
    private final AoStore activeObjects;
    private final GenericApplicationContext context;
    private final List<Object> modules = new ArrayList<>();

    Plugin(Host host, Path location) throws Exception {
        this.location = location;
        loader = new PluginClassLoader(location.toUri().toURL(), Host.class.getClassLoader());
        URL xml = loader.findResource("atlassian-plugin.xml");
        if (xml == null) throw new IllegalArgumentException("No atlassian-plugin.xml in " + location);
        try (InputStream in = xml.openStream()) {
            descriptor = new Descriptor(in);
        }
        key = descriptor.key;
        activeObjects = host.store(key);
        context = new GenericApplicationContext(host.context);
        context.setClassLoader(loader);
        context.setDisplayName(key);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
    }

    /** Migrates the AO entities (upgrade tasks first), then starts the plugin's components, custom field types, searchers and JQL functions. */
    void start(Host host) throws Exception {
        for (Element r : descriptor.modules("resource")) {
            if ("i18n".equals(r.getAttribute("type"))) host.i18n.addBundle(loader, r.getAttribute("location"));
        }
        var beans = context.getBeanFactory();
        beans.registerSingleton("activeObjects", activeObjects);
        beans.registerSingleton("templateRenderer", new VelocityRenderer(loader, host));
        // Every plugin gets a licence manager reporting no licence, unlike UPM, which returns the
        // licence a plugin has installed.
        beans.registerSingleton("pluginLicenseManager", new NoLicense());

        for (Element ao : descriptor.modules("ao")) {
            List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
            for (String task : Descriptor.texts(ao, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) loader.loadClass(task).getDeclaredConstructor().newInstance());
            }
            List<Class<?>> entities = new ArrayList<>();
            for (String entity : Descriptor.texts(ao, "entity")) entities.add(loader.loadClass(entity));
            activeObjects.upgradeAndMigrate(tasks, entities.toArray(new Class<?>[0]));
        }

        // Components are found by reading every class file at start, unlike the Atlassian Spring
        // Scanner, which reads index files written at build time.
        for (String name : classNames(Component.class.getName())) {
            RootBeanDefinition bean = new RootBeanDefinition(loader.loadClass(name));
            bean.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(name, bean);
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            context.refresh();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        for (String name : classNames(ExportAsService.class.getName())) {
            Object service = context.getBean(name);
            Class<?>[] types = service.getClass().getAnnotation(ExportAsService.class).value();
            host.register(service, types.length > 0 ? types : service.getClass().getInterfaces());
        }
        for (Element type : descriptor.modules("customfield-type")) {
            CustomFieldType<?, ?> instance = create(type.getAttribute("class"));
            // Only AbstractMultiCFType gets a key here and no type gets init, unlike Jira, which
            // calls init on each custom field type with its module descriptor.
            if (instance instanceof AbstractMultiCFType) ((AbstractMultiCFType<?>) instance).setKey(key + ":" + type.getAttribute("key"));
            ((HostFields) host.component(CustomFieldManager.class)).setType(instance);
        }
        for (Element module : descriptor.modules("customfield-searcher")) {
            for (DataFile.CustomField f : host.data.customFields) {
                if (!(key + ":" + module.getAttribute("key")).equals(f.searcher)) continue;
                CustomFieldSearcher searcher = create(module.getAttribute("class")); // one per field: init keeps the field
                // Only searchers extending AbstractInitializationCustomFieldSearcher get init in
                // this stub, unlike Jira, which calls init on every custom field searcher with its
                // module descriptor.
                if (searcher instanceof AbstractInitializationCustomFieldSearcher) {
                    ((AbstractInitializationCustomFieldSearcher) searcher).init(new SearcherDescriptor(component(TemplateRenderer.class), module));
                }
                host.component(HostSearchers.class).add(host.component(CustomFieldManager.class).getCustomFieldObject("customfield_" + f.id), searcher);
            }
        }
        for (Element function : descriptor.modules("jql-function")) {
            // The function's init is never called with a module descriptor here, unlike Jira,
            // which calls it when the jql-function module is enabled.
            host.component(HostOperands.class).addFunction(Descriptor.text(function, "fname"), create(function.getAttribute("class")));
        }
    }

    /** Creates a module object (servlet, REST resource, condition, ...) of this plugin by constructor autowiring. */
    public <T> T create(String className) throws ClassNotFoundException {
        Object module = context.getAutowireCapableBeanFactory()
                .createBean(loader.loadClass(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        modules.add(module);
        @SuppressWarnings("unchecked") T out = (T) module;
        return out;
    }

    /** A component of this plugin (or of the host) by type. */
    public <T> T component(Class<T> type) {
        return context.getBean(type);
    }

    void stop() {
        for (Object module : modules) context.getAutowireCapableBeanFactory().destroyBean(module);
        modules.clear();
        context.close();
    }

    /** Names of the plugin's classes carrying the annotation, by its name (read from the class files, not loaded). */
    List<String> classNames(String annotation) throws IOException {
        List<String> out = new ArrayList<>();
        SimpleMetadataReaderFactory reader = new SimpleMetadataReaderFactory(loader);
        for (byte[] bytes : classFiles()) {
            AnnotationMetadata meta = reader.getMetadataReader(new ByteArrayResource(bytes)).getAnnotationMetadata();
            if (meta.isConcrete() && (meta.hasAnnotation(annotation) || meta.hasMetaAnnotation(annotation))) {
                out.add(meta.getClassName());
            }
        }
        return out;
    }

    private List<byte[]> classFiles() throws IOException {
        List<byte[]> out = new ArrayList<>();
        File file = location.toFile();
        if (file.isDirectory()) {
            try (Stream<Path> paths = Files.walk(location)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    if (p.toString().endsWith(".class")) out.add(Files.readAllBytes(p));
                }
            }
        } else {
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            out.add(in.readAllBytes());
                        }
                    }
                }
            }
        }
        return out;
    }
}
