/*
 * Sets up Jira issue search for the tree custom field: init builds, for one custom field, the
 * indexer, JQL validator, query factory, clause context factory, input transformer and search
 * renderer, then keeps the handler, information, transformer and renderer in fields. The
 * collaborators built in init share one JqlTreeOptionsUtil and the injected TreeSchemaManager.
 * Jira then reads them through the getters. Sorting and statistics are served by a
 * TreeStatisticsMapper that is built on demand from the same schema manager and input helper.
 */
package ru.teltenia.jira.tree.customfield.searcher;

import com.atlassian.jira.JiraDataTypeImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldContextValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.context.FieldConfigSchemeClauseContextUtil;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import ru.teltenia.jira.tree.Constants;
import ru.teltenia.jira.tree.customfield.searcher.provider.TreeCustomFieldValueProvider;
import ru.teltenia.jira.tree.customfield.searcher.renderer.TreeCustomFieldRenderer;
import ru.teltenia.jira.tree.customfield.searcher.transformer.TreeCustomFieldSearchInputTransformer;
import ru.teltenia.jira.tree.customfield.statistics.TreeStatisticsMapper;
import ru.teltenia.jira.tree.indexer.TreeCustomFieldIndexer;
import ru.teltenia.jira.tree.jql.context.TreeCustomFieldClauseContextFactory;
import ru.teltenia.jira.tree.jql.query.TreeCustomFieldClauseQueryFactory;
import ru.teltenia.jira.tree.jql.resolver.CustomFieldTreeOptionResolver;
import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.jql.validator.TreeCustomFieldValidator;
import ru.teltenia.jira.tree.jql.values.CustomFieldTreeOptionsClauseValuesGenerator;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;

/**
 * All search collaborators are built per custom field in init. Every getter throws
 * IllegalStateException until init has run.
 */
public class TreeCustomFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher, CustomFieldStattable {
    /**
     * Passed to the option resolver, the options util, the renderer and every statistics mapper.
     */
    private final TreeSchemaManager schemaManager;
    /**
     * Used only by the validator built in init.
     */
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * Volatile so values written in init are visible to other threads that call the getters.
     */
    private volatile ClauseNames clauseNames;

    /**
     * Set in init together with the three fields below; the getters check these for null to detect
     * a searcher that has not been initialised.
     */
    private volatile CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;
    private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer searchInputTransformer;
    private volatile SearchRenderer searchRenderer;

    /**
     * Injected through the constructor rather than looked up in init, and handed to the clause
     * handler to supply value suggestions for this field's clauses.
     */
    private CustomFieldTreeOptionsClauseValuesGenerator customFieldTreeOptionsClauseValuesGenerator;
    /**
     * Looked up in init and passed to the transformer and to each statistics mapper.
     */
    private CustomFieldInputHelper customFieldInputHelper;

    /**
     * Only stores the injected dependencies; no per-field state exists until init is called with a
     * custom field.
     */
    public TreeCustomFieldSearcher(TreeSchemaManager schemaManager,
                                   CustomFieldTreeOptionsClauseValuesGenerator customFieldTreeOptionsClauseValuesGenerator,
                                   PluginLicenseManager pluginLicenseManager) {
        this.schemaManager = schemaManager;
        this.customFieldTreeOptionsClauseValuesGenerator = customFieldTreeOptionsClauseValuesGenerator;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Returns the handler built in init, which joins validation, query building and clause context
     * for this field.
     */
    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
        if (customFieldSearcherClauseHandler == null) {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return customFieldSearcherClauseHandler;
    }

    @Override
    public void init(final CustomField customField) {
        // clauseNames is assigned first. It also serves as the initialised marker checked by
        // getStatisticsMapper, and the transformer and renderer both receive it.
        this.clauseNames = customField.getClauseNames();

        // Jira components are fetched from the container at init time; the FieldVisibilityManager
        // is used both by the indexer and by the renderer.
        customFieldInputHelper = ComponentAccessor.getComponent(CustomFieldInputHelper.class);
        FieldVisibilityManager fieldVisibilityManager = ComponentAccessor.getComponent(FieldVisibilityManager.class);
        // One indexer per field. It is registered through searcherInformation below.
        final TreeCustomFieldIndexer indexer = new TreeCustomFieldIndexer(fieldVisibilityManager, customField);

        // One operand resolver serves the query factory, context factory, transformer and
        // validator.
        JqlOperandResolver jqlOperandResolver = ComponentAccessor.getComponent(JqlOperandResolver.class);
        final OperatorUsageValidator operatorUsageValidator = ComponentAccessor.getComponent(OperatorUsageValidator.class);
        // These single instances are shared by the context factory, transformer, validator and
        // renderer, so all of them resolve options the same way.
        final JqlTreeOptionsUtil jqlTreeOptionsUtil = new JqlTreeOptionsUtil(schemaManager);
        // Only the query factory uses this resolver; the other collaborators resolve options
        // through jqlTreeOptionsUtil.
        final CustomFieldTreeOptionResolver customFieldTreeOptionResolver = new CustomFieldTreeOptionResolver(schemaManager);

        // Builds the search query for a JQL clause on this field, turning operands into tree
        // options through the resolver.
        final ClauseQueryFactory queryFactory = new TreeCustomFieldClauseQueryFactory(customField,
                jqlOperandResolver, customFieldTreeOptionResolver);
        FieldConfigSchemeClauseContextUtil fieldConfigSchemeClauseContextUtil = ComponentAccessor.getComponent(FieldConfigSchemeClauseContextUtil.class);

        // The decorator factory wraps the tree context factory below when the clause handler is
        // built.
        MultiClauseDecoratorContextFactory.Factory multiFactory = ComponentAccessor.getComponent(MultiClauseDecoratorContextFactory.Factory.class);
        // Works out which projects and issue types a clause on this field applies to, using the
        // field's config schemes and validating operator use.
        final TreeCustomFieldClauseContextFactory treeCustomFieldClauseContextFactory = new TreeCustomFieldClauseContextFactory(jqlOperandResolver, customField, jqlTreeOptionsUtil, fieldConfigSchemeClauseContextUtil, operatorUsageValidator);

        // Used only by the renderer, to read the field's submitted search values.
        CustomFieldValueProvider customFieldValueProvider = new TreeCustomFieldValueProvider();

        // This must be built before the transformer, which takes its id.
        searcherInformation = new CustomFieldSearcherInformation(customField.getId(), customField.getNameKey(),
                Collections.singletonList(indexer), new AtomicReference<>(customField));

        // Converts between the field's search form parameters and JQL clauses, keyed by the clause
        // names and searcher id.
        searchInputTransformer = new TreeCustomFieldSearchInputTransformer(customField,
                clauseNames,
                searcherInformation.getId(),
                jqlTreeOptionsUtil,
                jqlOperandResolver,
                customFieldInputHelper);

        // Validates JQL clauses on this field; it gets an I18n factory for its messages and the
        // license manager.
        TreeCustomFieldValidator validator = new TreeCustomFieldValidator(customField, jqlOperandResolver, ComponentAccessor.getI18nHelperFactory(), jqlTreeOptionsUtil, pluginLicenseManager);

        // Ties together validation, query building, clause contexts and value suggestions.
        // Operators outside Constants.SUPPORTED_OPERATORS are not offered for this field.
        customFieldSearcherClauseHandler = new SimpleCustomFieldContextValueGeneratingClauseHandler(validator,
                queryFactory,
                multiFactory.create(treeCustomFieldClauseContextFactory, false),
                customFieldTreeOptionsClauseValuesGenerator,
                Constants.SUPPORTED_OPERATORS,
                new JiraDataTypeImpl(TreeOption.class));

        // Draws the field's search and view HTML; getDescriptor supplies the searcher's module
        // descriptor, so the renderer is created last, after every other collaborator.
        searchRenderer = new TreeCustomFieldRenderer(clauseNames,
                getDescriptor(),
                customField,
                schemaManager,
                customFieldValueProvider,
                fieldVisibilityManager,
                jqlTreeOptionsUtil
        );
    }

    /**
     * Exposes the searcher id, name key and indexer list built in init.
     */
    @Override
    public SearcherInformation<CustomField> getSearchInformation() {
        if (searcherInformation == null) {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    /**
     * Returns the transformer built in init; like the other getters, it throws instead of
     * returning null.
     */
    @Override
    public SearchInputTransformer getSearchInputTransformer() {
        if (searchInputTransformer == null) {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return searchInputTransformer;
    }

    /**
     * Returns the renderer built in init, throwing if it is still null.
     */
    public SearchRenderer getSearchRenderer() {
        if (searchRenderer == null) {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return searchRenderer;
    }

    /**
     * A StatisticsMapper also serves as a LuceneFieldSorter, so the mapper is returned as the
     * sorter without a separate sort implementation.
     */
    @Nonnull
    @Override
    public LuceneFieldSorter<TreeOption> getSorter(CustomField customField) {
        // Sorting reuses the statistics mapper, so issue order matches statistics grouping. It
        // throws the same way before init.
        return getStatisticsMapper(customField);
    }

    /**
     * Groups and orders issues by tree option for statistics gadgets and sorting, using the
     * current user's authentication context.
     */
    @Override
    public StatisticsMapper<TreeOption> getStatisticsMapper(CustomField customField) {
        // clauseNames is checked because the mapper needs customFieldInputHelper, which is set
        // only in init.
        if (clauseNames == null) {
            // Reached when init has not run, for example when sorting is requested on an
            // uninitialised searcher through getSorter.
            throw new IllegalStateException("Attempt to retrieve Statistics Mapper off uninitialised custom field searcher.");
        }

        // A fresh mapper is built on every call. Nothing is cached here.
        return new TreeStatisticsMapper(customField, ComponentAccessor.getJiraAuthenticationContext(),
                customFieldInputHelper, schemaManager);
    }
}
