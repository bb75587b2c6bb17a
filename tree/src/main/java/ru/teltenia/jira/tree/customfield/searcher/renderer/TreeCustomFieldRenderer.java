/*
 * Builds the Velocity parameters for the search form of a tree custom field, then hands rendering
 * to the base Jira renderer. The edit view checks the field's configuration schemes for a
 * REST-backed tree context. If one exists, the template gets only the field id; otherwise it gets
 * the root options up front. Both edit and view resolve the submitted option ids into TreeOption
 * objects through the same private helper. The edit view also passes on an "includeChildren" flag
 * when any submitted parameter set carries that key.
 */
package ru.teltenia.jira.tree.customfield.searcher.renderer;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeOption;

import webwork.action.Action;

public class TreeCustomFieldRenderer extends CustomFieldRenderer {

    /**
     * Looks up the tree context per configuration scheme and supplies the root options for
     * non-REST trees.
     */
    private final TreeSchemaManager schemaManager;
    private final CustomFieldValueProvider customFieldValueProvider;
    /**
     * Resolves numeric option ids to TreeOption objects.
     */
    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;

    public TreeCustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor, CustomField field,
                                   TreeSchemaManager schemaManager, CustomFieldValueProvider customFieldValueProvider, FieldVisibilityManager fieldVisibilityManager,
                                   JqlTreeOptionsUtil jqlTreeOptionsUtil) {
        super(clauseNames, customFieldSearcherModuleDescriptor, field, customFieldValueProvider, fieldVisibilityManager);
        this.customFieldValueProvider = customFieldValueProvider;
        this.jqlTreeOptionsUtil = jqlTreeOptionsUtil;
        this.schemaManager = schemaManager;
    }

    /**
     * Decides between REST and preloaded mode, adds the include-children flag and selected
     * options, and renders the result through the base renderer.
     */
    public String getEditHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action, Map<String, Object> velocityParams) {
        CustomField field = getField();
        boolean restEnable = false;
        // The first scheme whose context is a REST tree ends the scan; a scheme with no tree
        // context counts as non-REST.
        for (FieldConfigScheme fieldConfigScheme : field.getConfigurationSchemes()) {
            final TreeContext treeContext = schemaManager.getContext(fieldConfigScheme);
            if (treeContext != null) {
                if (treeContext.isRestTree()) {
                    restEnable = true;
                    break;
                }
            }
        }

        // In REST mode only the field id is passed on. Otherwise root options are loaded now and
        // "loadChildren" is set, so the two modes put different keys in the map.
        if (restEnable) {
            velocityParams.put("customfieldId", field.getIdAsLong());
        } else {
            velocityParams.put("loadChildren", true);
            velocityParams.put("rootOptions", schemaManager.getRootOptionsForField(this.getField()));
        }

        velocityParams.put("restTree", restEnable);
        velocityParams.put("showAll", true);

        // The flag is only ever set to true and never to false. If no CustomFieldParams in the
        // holder has the key, "includeChildren" stays out of the map.
        if (fieldValuesHolder != null && !fieldValuesHolder.isEmpty()) {
            for (Map.Entry<String, Object> e : fieldValuesHolder.entrySet()) {
                Object params = e.getValue();
                if (params instanceof CustomFieldParams) {
                    CustomFieldParams _params = (CustomFieldParams) params;
                    if (_params.containsKey("includeChildren")) {
                        velocityParams.put("includeChildren", true);
                    }
                }
            }
        }

        // The same resolved set goes to the edit template as "validOptions" and to the view
        // template as "selectedOptions".
        velocityParams.put("validOptions", this.getSelectedOptions(fieldValuesHolder));
        return super.getEditHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }

    /**
     * Adds only the resolved selected options; the REST and include-children keys are not set
     * here.
     */
    public String getViewHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action, Map<String, Object> velocityParams) {
        velocityParams.put("selectedOptions", this.getSelectedOptions(fieldValuesHolder));
        return super.getViewHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }

    /**
     * Turns the submitted option ids into TreeOption objects. Null input gives an empty set. Null,
     * empty and non-digit ids such as "-1" or "abc", and ids of no option, are skipped. The set
     * drops repeated options.
     */
    private Set<TreeOption> getSelectedOptions(FieldValuesHolder fieldValuesHolder) {
        // The provider's string value is read as a collection of option id strings.
        Collection<String> selectedOptionIds = (Collection) this.customFieldValueProvider.getStringValue(this.getField(), fieldValuesHolder);
        Set<TreeOption> out = new HashSet<>();
        if (selectedOptionIds == null) {
            return out;
        } else {
            for (String optId : selectedOptionIds) {
                // StringUtils.isNumeric rejects signs and decimal points, so "-1" and "1.5" are
                // skipped before parsing.
                if (optId != null && !optId.isEmpty() && StringUtils.isNumeric(optId)) {
                    TreeOption option = jqlTreeOptionsUtil.getOptionById(Ints.tryParse(optId));
                    if (option != null) {
                        out.add(option);
                    }
                }
            }
            return out;
        }
    }
}
