/*
 * Implements a Jira multi-select custom field whose values are tree options taken from a schema
 * bound to the field's configuration scheme through a tree context. Values are stored as limited
 * text holding option ids; getStringFromSingularObject and getSingularObjectFromString convert
 * between options and those ids, with "-1" standing for none. The edit view, export and REST type
 * info each resolve the issue's field config to a config scheme and then to a context or schema
 * through fieldConfigSchemeManager and schemaManager. Validation, parsing of submitted values,
 * changelog text and REST JSON all work on the same id and option conversions.
 */
package ru.teltenia.jira.tree.customfield;

import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.customfield.ProjectImportableCustomField;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.export.FieldExportPartsBuilder;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.opensymphony.util.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import ru.teltenia.jira.tree.Constants;
import ru.teltenia.jira.tree.customfield.imports.TreeCustomFieldImporter;
import ru.teltenia.jira.tree.customfield.rest.TreeMultiCustomFieldOperationsHandler;
import ru.teltenia.jira.tree.customfield.rest.TreeOptionJsonBean;
import ru.teltenia.jira.tree.customfield.statistics.TreeOptionNameComparator;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Most collaborators arrive by Spring component import, while the schema manager is passed in
 * directly and shared with the REST handler created in getRestFieldOperation.
 */
public class TreeMultiCustomField extends AbstractMultiCFType<TreeOption> implements Constants,
	ProjectImportableCustomField, ExportableCustomFieldType, RestAwareCustomFieldType, 
	RestCustomFieldTypeOperations {
	
	@ComponentImport
	private final JiraBaseUrls baseUrls;
	@ComponentImport
	private final JiraAuthenticationContext authenticationContext;
	@ComponentImport
	private final GlobalPermissionManager permissionManager;
	@ComponentImport
	private final FieldConfigSchemeManager fieldConfigSchemeManager;

	/**
	 * Built once in the constructor and handed out unchanged by getProjectImporter, so every
	 * project import uses this same importer instance.
	 */
	private final ProjectCustomFieldImporter projectCustomFieldImporter;
	private final TreeSchemaManager schemaManager;

	protected TreeMultiCustomField(
		 @ComponentImport CustomFieldValuePersister customFieldValuePersister,
		 @ComponentImport GenericConfigManager genericConfigManager,
		 @ComponentImport JiraBaseUrls baseUrls,
		 @ComponentImport JiraAuthenticationContext authenticationContext,
		 @ComponentImport GlobalPermissionManager permissionManager,
		 @ComponentImport FieldConfigSchemeManager fieldConfigSchemeManager,
		 TreeSchemaManager schemaManager) {
		super(customFieldValuePersister, genericConfigManager);
		
		this.schemaManager = schemaManager;
		this.baseUrls = baseUrls;
		this.projectCustomFieldImporter = new TreeCustomFieldImporter();
		this.authenticationContext = authenticationContext;
		this.permissionManager = permissionManager;
		this.fieldConfigSchemeManager = fieldConfigSchemeManager;
	}
	
	/**
	 * Builds the edit and view template parameters. "multiple" is set before the null-issue check,
	 * so even a call without an issue returns it alongside the parent's parameters.
	 */
	@Nonnull
	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField customField, FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> map = super.getVelocityParameters(issue, customField, fieldLayoutItem);
		
		map.put("multiple",  true);
		
		if (issue == null) 
			return map;
		
		// The lookup chain is config, then config scheme, then context, and a null at any step
		// leaves context null, so the field is flagged invalid instead of failing.
		FieldConfig config = customField.getRelevantConfig(issue);
		FieldConfigScheme fieldConfigScheme = null;
		TreeContext context = null;
		if (config != null)
			fieldConfigScheme = fieldConfigSchemeManager.getConfigSchemeForFieldConfig(config);
		if (fieldConfigScheme != null)
			context = schemaManager.getContext(fieldConfigScheme);
		
		if (context == null) {
			map.put("invalid", true);
			// Only global administrators get a link to the context setup page. With scheme id
			// 10100 the link ends in "/plugins/servlet/treecf/contexts?hl=10100"; without a scheme
			// it has no query string.
			if (permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser())) {
			    String configureUrl = baseUrls.baseUrl() + "/plugins/servlet/treecf/contexts";
			    if (fieldConfigScheme != null)
			    	configureUrl = configureUrl + "?hl=" + fieldConfigScheme.getId();
			    map.put("configureUrl",  configureUrl);
			}
		} else {
			// The issue's stored options are filtered against the context's schema, so
			// validOptions holds only what schemaManager accepts for that schema.
			List<TreeOption> validOptions = schemaManager.getValidOptions(
					context.getSchema(), 
					getValueFromIssue(customField, issue));
			List<String> validOptionIds = new ArrayList<>();

			map.put("schemaId", context.getSchema().getId());
			map.put("contextId", context.getId());
			// For a non-REST tree the root options are passed for rendering along with
			// loadChildren. A REST tree gets neither key, only restTree set to true.
			if (!context.isRestTree()) {
				map.put("rootOptions", context.getSchema().getOptions());			
				map.put("loadChildren", true);
			}
			
			// Null entries are skipped, so validOptionIds can be shorter than validOptions.
			for (TreeOption to : validOptions)
				if (to != null)
					validOptionIds.add(to.getStringId());

			map.put("schemaManager",  schemaManager);
			
			map.put("validOptions", validOptions);
			map.put("validOptionIds", validOptionIds);
			map.put("showPath", context.showPath());
			map.put("searchEnable", context.searchEnable());
			map.put("selectChildren", context.selectChildren());
			map.put("selectParents", context.selectParents());
			map.put("restTree", context.isRestTree());
		}
		
		return map;
	}
	
	/**
	 * Ordering is delegated to TreeOptionNameComparator, with a new instance built on each call.
	 */
	@Nullable
	@Override
	protected Comparator<TreeOption> getTypeComparator() {
		return new TreeOptionNameComparator();
	}

	@Nullable
	@Override
	protected Object convertTypeToDbValue(@Nullable TreeOption option) {
		return getStringFromSingularObject(option);
	}

	/**
	 * Some stored values come back as Integer, so they are turned into strings first. For example,
	 * 42 becomes "42" and is then looked up by id. A null value goes through as a null String,
	 * fails the numeric check in getOptionFromStringValue and yields null.
	 */
	@Nullable
	@Override
	protected TreeOption convertDbValueToType(@Nullable Object dbValue) {
		if (dbValue instanceof Integer)
			dbValue = String.valueOf(dbValue);
		return getSingularObjectFromString((String)dbValue);
	}

	@Nonnull
	@Override
	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_LIMITED_TEXT;
	}

	/**
	 * Returns null for both a null option and one that is not selectable, so neither produces a
	 * stored id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String getStringFromSingularObject(TreeOption option) {
		if ((option== null) || !option.isSelectable())
			return null;
		return option.getStringId();
	}

	/**
	 * "-1" is the none marker and gives null. Any other string is read as a numeric option id.
	 */
	@Override
	public TreeOption getSingularObjectFromString(String stringValue) throws FieldValidationException {
		return "-1".equals(stringValue)?null:getOptionFromStringValue(stringValue);
	}

	/**
	 * An empty or missing set of submitted values passes without errors. Each value is then
	 * checked by one of three rules: the none marker, a numeric id, or an option name within this
	 * field's schema.
	 */
	@Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config)
    {
        final Collection<?> values = relevantParams.getValuesForNullKey();
        if ((values == null) || values.isEmpty())
        	return;
		CustomField cf = config.getCustomField();
        for (Object _value : values) {
        	String value = (String) _value;
			// "-1" mixed with other values adds one error per "-1" occurrence. For example,
			// ["-1","5"] adds one error for the marker and still checks "5" as an id.
			if ("-1".equals(value)) {
				if (values.size()>1)
					errorCollectionToAddTo.addError(cf.getId(), getI18nBean().getText("admin.errors.cannot.specify.none"), ErrorCollection.Reason.VALIDATION_FAILED);
				continue;
			}
			
			// All-digit values are treated as option ids and checked across every schema, not just
			// this field's; one beyond the int range names no option.
			if (StringUtils.isNumeric(value)) {
				Integer id = Ints.tryParse(value);
				
				if (schemaManager.getOptionById(id) == null)
					errorCollectionToAddTo.addError(cf.getId(), getI18nBean().getText("admin.errors.invalid.value.passed.for.customfield.short", "'"+value+"'", "'"+cf+"'"), ErrorCollection.Reason.VALIDATION_FAILED);
				
				continue;
			}
			
			// The schema is looked up again for each name-like value. A field whose config has no
			// schema reports that as its own error rather than as an invalid value.
			TreeSchema schema = schemaManager.getSchema(config);
			if (schema == null) {
				errorCollectionToAddTo.addError(cf.getId(), getI18nBean().getText("tree.vm.text.field_without_schema", "'"+cf+"'"), ErrorCollection.Reason.VALIDATION_FAILED);
				continue;
			}
			
			TreeOption option = schemaManager.getOptionByName(schema, value);
			if (option == null) {
				errorCollectionToAddTo.addError(cf.getId(), getI18nBean().getText("admin.errors.invalid.value.passed.for.customfield.short", "'"+value+"'", "'"+cf+"'"), ErrorCollection.Reason.VALIDATION_FAILED);
			}
		}
    }

	/**
	 * Returns null when nothing was submitted. Otherwise each string is first read as an id. If
	 * that yields no option, which happens for names, unknown ids, blanks and "-1", the string is
	 * searched by name within the field, with a limit of one.
	 */
	@Override
	public Collection<TreeOption> getValueFromCustomFieldParams(CustomFieldParams relevantParams) throws FieldValidationException {
        final Collection<?> values = relevantParams.getValuesForNullKey();
        if (!CustomFieldUtils.isCollectionNotEmpty(values)) {
            return null;
        }
        final List<TreeOption> optionValues = new ArrayList<>(values.size());
        CustomField cf = relevantParams.getCustomField();

        for (Object obj : values) {
			String value = (String) obj;
			
			TreeOption opt = (TextUtils.stringSet(value)) ? getSingularObjectFromString(value):null;
			if (opt == null) {
				// A name match is kept only when exactly one option comes back. Unresolved strings
				// are dropped silently, so the result can be shorter than the input or empty.
				List<TreeOption> options = schemaManager.findOptionByName(cf, value, 1);
				if (options.size()==1) 
					optionValues.add(options.get(0));
			} else {
				optionValues.add(opt);
			}
		}
        return optionValues;
	}

	/**
	 * Hands back the raw submitted strings with no conversion or validation.
	 */
	@Override
	public Object getStringValueFromCustomFieldParams(CustomFieldParams relevantParams) {
        return relevantParams.getValuesForNullKey();
	}

	/**
	 * Stores the default as a list of ids under the "DefaultValue" key for this config's id. Null
	 * entries and non-selectable options are left out, and a null collection stores an empty list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setDefaultValue(FieldConfig fieldConfig, Collection<TreeOption> value) {
		List<Integer> ids;
		if (value != null) {
			ids = new ArrayList<>(value.size());
			for (TreeOption o : value)
				if ((o != null) && o.isSelectable())
					ids.add(o.getId());
		} else
			ids = Lists.newArrayList();
		
		genericConfigManager.update("DefaultValue", fieldConfig.getId().toString(), ids);
	}

	/**
	 * A null or empty value gives "". Otherwise the result is the list's toString of stored ids,
	 * for example "[12, 15]". A non-selectable option contributes null because
	 * getStringFromSingularObject returns null for it.
	 */
	@Nullable
	@Override
	public String getChangelogValue(CustomField field, Collection<TreeOption> value) {
		if ((value == null) || value.isEmpty())
			return "";
		
		List<String> changeLogValues = new ArrayList<>(value.size());
		for (TreeOption o : value)
			if (o!= null)
				changeLogValues.add(getStringFromSingularObject(o));

		return changeLogValues.toString();
	}

	/**
	 * Uses option paths rather than ids, joined by commas with no brackets. Both a null and an
	 * empty collection give "".
	 */
	@Nullable
	@Override
	public String getChangelogString(CustomField field, Collection<TreeOption> value) {
		if (value== null)
			return "";
		List<String> changeLogValues = new ArrayList<>(value.size());
		for (TreeOption o : value)
			if (o!= null)
				changeLogValues.add(o.getPath());
		
		return StringUtils.join(changeLogValues,",");
	}
	
	/**
	 * Null is equal only to null, so a null value and an empty collection count as different.
	 */
	@Override
	public boolean valuesEqual(Collection<TreeOption> v1, Collection<TreeOption> v2) {
		if (v1 == null) {
			if (v2 == null) {
				return true;
			} else {
				return false;
			}
		}

		if (v2 == null ) {
			return false;
		}

		// The ids are compared as sorted lists, so order is ignored but repeats matter. For
		// example, [2,1] equals [1,2], while [1,1] does not equal [1]. Null options are left out
		// of both lists.
		List<Integer> first = new ArrayList<>();
		List<Integer> second = new ArrayList<>();

		for (TreeOption v : v1)
			if (v != null)
				first.add(v.getId());

		for (TreeOption v : v2)
			if (v != null)
				second.add(v.getId());
		
		Collections.sort(first);
		Collections.sort(second);

		return first.equals(second);
	}
	
	private TreeOption getOptionFromStringValue(String value) throws FieldValidationException
	{
		// isNumeric accepts digits only, so signs, blanks and names all give null here, as do
		// numbers beyond the int range.
		if (StringUtils.isNumeric(value))
			return schemaManager.getOptionById(Ints.tryParse(value));
		else
			return null;
	}

	@Override
	public ProjectCustomFieldImporter getProjectImporter() {
		return projectCustomFieldImporter;
	}

	/**
	 * The scheme is resolved from the issue's project rather than from a field config. When no
	 * context is found, or showPath is off, plain option names are exported instead of paths.
	 */
	@Override
	public FieldExportParts getRepresentationFromIssue(final Issue issue, final CustomFieldExportContext exportContext) {
		FieldConfigScheme scheme = fieldConfigSchemeManager.getRelevantConfigScheme(issue.getProjectObject(), exportContext.getCustomField());
		TreeContext context = schemaManager.getContext(scheme);
		Collection<TreeOption> cfValue = getValueFromIssue(exportContext.getCustomField(), issue);

		if (cfValue != null) {
			Stream<String> values;
			// Values are sorted with a Collator for the current user's locale, so their order
			// follows that language's collation rules rather than raw string order.
			if ((context != null) && context.showPath())
				values = cfValue.stream().map(TreeOption::getPath).sorted(Collator.getInstance(authenticationContext.getLocale()));
			else
				values = cfValue.stream().map(TreeOption::getName).sorted(Collator.getInstance(authenticationContext.getLocale()));
			
			return FieldExportPartsBuilder.buildSinglePartRepresentation(
				exportContext.getCustomField().getId(),
				exportContext.getCustomField().getFieldName(),
				values);
		} else
			return FieldExportPartsBuilder.buildSinglePartRepresentation(
				exportContext.getCustomField().getId(),
				exportContext.getCustomField().getFieldName(), Stream.empty());
	}

	/**
	 * The allowed values are the short beans built from the schema's options. The list stays empty
	 * when the config has no scheme or the scheme has no schema. The orderable field is cast to
	 * CustomField.
	 */
	@Override
	public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
		CustomField cf = (CustomField)fieldTypeInfoContext.getOderableField();
		FieldConfig config = cf.getRelevantConfig(fieldTypeInfoContext.getIssueContext());
		FieldConfigScheme fcs = fieldConfigSchemeManager.getConfigSchemeForFieldConfig(config);
		Collection<TreeOptionJsonBean> allowedValues = new ArrayList<>();
		
		if (fcs != null) {
			TreeSchema schema = schemaManager.getSchema(fcs);
			if (schema != null)
				allowedValues = TreeOptionJsonBean.shortBeans(schema.getOptions(), baseUrls, 0);
		}
		
		return new FieldTypeInfo(allowedValues, null);
	}
	
	/**
	 * The REST schema is declared as an array whose custom item type is "treeOption", tagged with
	 * this type's key and the field's id.
	 */
	@Override
	public JsonType getJsonSchema(CustomField customField) {
		return JsonTypeBuilder.customArray("treeOption", getKey(), customField.getIdAsLong());
	}

	/**
	 * A missing value is reported as JSON null. Otherwise each option becomes a short bean built
	 * with the base URLs.
	 */
	@Override
	public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
		final Collection<TreeOption> value = getValueFromIssue(customField, issue);

		if (value == null)
			return new FieldJsonRepresentation(new JsonData(null)); 
		else
			return new FieldJsonRepresentation(new JsonData(TreeOptionJsonBean.shortBeans(value, baseUrls, 0)));
	}

	/**
	 * A new handler is built on every call, sharing this type's schema manager and i18n bean.
	 */
	@Override
	public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
		return new TreeMultiCustomFieldOperationsHandler(schemaManager, field, getI18nBean());
	}
	
	/**
	 * The default comes from the field type for the issue context's config. When there is none,
	 * the method returns null itself rather than JsonData wrapping null, which differs from
	 * getJsonFromIssue.
	 */
	@Override
	public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField customField) {
		FieldConfig config = customField.getRelevantConfig(issueContext);
		Collection<TreeOption> value = (Collection<TreeOption>) customField.getCustomFieldType().getDefaultValue(config);
		return value == null ?
				null :
				new JsonData(TreeOptionJsonBean.shortBeans(value, baseUrls, 0));
	}
}
