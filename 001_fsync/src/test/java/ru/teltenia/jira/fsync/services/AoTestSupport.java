package ru.teltenia.jira.fsync.services;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import jira.standin.AoStore;
import jira.standin.Components;
import ru.teltenia.jira.fsync.db.v1.UpgradeTask;
import ru.teltenia.jira.fsync.entities.AttachLinkEntity;
import ru.teltenia.jira.fsync.entities.CommentLinkEntity;
import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ConfigToFilter;
import ru.teltenia.jira.fsync.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.entities.ConfigToProject;
import ru.teltenia.jira.fsync.entities.ErrorEntity;
import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.entities.FilterCondition;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.entities.FilterToProject;
import ru.teltenia.jira.fsync.entities.SelectorLink;

/** A fresh store per test, set up as the host does for the plugin, and fakes for host objects. */
final class AoTestSupport {
    static final Class<?>[] ENTITIES = {ConfigEntity.class, ConfigToProject.class, ConfigToIssueType.class,
            ConfigToFilter.class, FieldPairEntity.class, SelectorLink.class, ErrorEntity.class, FilterEntity.class,
            FilterToProject.class, FilterToIssueType.class, FilterCondition.class, CommentLinkEntity.class,
            AttachLinkEntity.class};
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private AoTestSupport() {
    }

    static DataSource database() {
        return AoStore.memoryDatabase("test" + DATABASES.incrementAndGet());
    }

    static AoStore store() {
        // The plugin's models ask the host for the logged-in user and an i18n helper when they are built.
        hostDefault(JiraAuthenticationContext.class, fake(JiraAuthenticationContext.class));
        hostDefault(I18nHelper.BeanFactory.class, fake(I18nHelper.BeanFactory.class, "getInstance", fake(I18nHelper.class)));
        AoStore ao = new AoStore(database(), "AO_TEST");
        ao.upgradeAndMigrate(List.of(new UpgradeTask()), ENTITIES);
        return ao;
    }

    private static <T> void hostDefault(Class<T> type, T component) {
        if (Components.get(type) == null) {
            Components.put(type, component);
        }
    }

    /** An instance of a host interface answering the named getters with the given values, others null. */
    static <T> T fake(Class<T> type, Object... getterValues) {
        List<Object> pairs = Arrays.asList(getterValues);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            int i = pairs.indexOf(m.getName());
            return i >= 0 && i % 2 == 0 ? pairs.get(i + 1) : null;
        }));
    }
}
