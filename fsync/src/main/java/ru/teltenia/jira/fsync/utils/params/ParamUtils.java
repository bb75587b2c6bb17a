/*
 * Converts values read from a source issue into the form a destination field accepts. Version and
 * component calls go straight to the matching helper, while getCustomFieldValue inspects the
 * destination custom field: if source and destination share a field configuration the value passes
 * through, otherwise the field type picks the conversion for text, options, users, dates,
 * versions, projects, components or strings. Select options are matched by their text within the
 * destination configuration and cached per configuration.
 */
package ru.teltenia.jira.fsync.utils.params;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParamUtils extends AbstractParamUtils {

	private final OptionsManager optionsManager;
	private final VersionParamUtils versionParamUtils;
	private final ComponentParamUtils componentParamUtils;
	private final UserParamUtils userParamUtils;
	private final ProjectParamUtils projectParamUtils;
	private final CustomFieldManager customFieldManager;
	/**
	 * Field configuration to option text to option; each configuration's options load once and are
	 * reused, so options added later are not seen by this object.
	 */
	private final Map<FieldConfig, Map<String, Option>> optionsMapping;

	public ParamUtils(Issue sourceIssue, OptionsManager optionsManager, ProjectManager projectManager, CustomFieldManager customFieldManager) {
		super(sourceIssue);
		this.optionsManager = optionsManager;
		this.optionsMapping = new HashMap<>();
		versionParamUtils = new VersionParamUtils(this.sourceIssue);
		componentParamUtils = new ComponentParamUtils(this.sourceIssue);
		userParamUtils = new UserParamUtils(this.sourceIssue);
		projectParamUtils = new ProjectParamUtils(this.sourceIssue, projectManager);
		this.customFieldManager = customFieldManager;
	}

	private Map<String, Option> getOptionsMapping(FieldConfig remoteConfig) {
		Map<String, Option> mapping;
		if (optionsMapping.containsKey(remoteConfig)) {
			mapping = optionsMapping.get(remoteConfig);
		} else {
			Options options = optionsManager.getOptions(remoteConfig);
			mapping = new HashMap<>();
			for (Option option : options) {
				// Options sharing a text value overwrite one another; the last one wins.
				mapping.put(option.getValue(), option);
			}
			optionsMapping.put(remoteConfig, mapping);
		}
		return mapping;
	}

	private Option getOptionFromObject(Object object, FieldConfig remoteConfig) {
		// Lookup is by exact text, so "High" does not match an option "high".
		String v = getStringFromObject(object);
		if (v == null) {
			return null;
		}
		Map<String, Option> mapping = getOptionsMapping(remoteConfig);

		if (mapping.containsKey(v)) {
			return mapping.get(v);
		}
		return null;
	}

	private Collection<Option> getOptionsFromObject(Object object, FieldConfig remoteConfig) {
		Collection<String> values = getStringsFromObject(object);
		Collection<Option> out = new ArrayList<>();
		Map<String, Option> mapping = getOptionsMapping(remoteConfig);
		// Values with no option of the same text are dropped, so the result may be empty but is
		// never null.
		for (String v : values) {
			if (mapping.containsKey(v)) {
				out.add(mapping.get(v));
			}
		}
		return out;
	}

	/**
	 * Returns null for a null value, for a destination issue outside the field's contexts, for
	 * unsupported field types, for multi-value date fields and for unknown value types.
	 */
	public Object getCustomFieldValue(CustomFieldParam customFieldParam, Issue destinationIssue) {
		Object value = customFieldParam.getObjectValue();
		CustomField destinationFieldObject = customFieldManager.getCustomFieldObject(customFieldParam.getDestinationField());
		if (value != null) {
			// A destination issue outside every context of the field has no configuration, so
			// nothing can be set.
			if (destinationFieldObject.getRelevantConfig(destinationIssue) == null) {
				return null;
			}
			// если поля пользовательские и есть общая конфигурация
			if (customFieldParam.getSourceField().startsWith("customfield_")) {
				CustomField sourceFieldObject = customFieldManager.getCustomFieldObject(customFieldParam.getSourceField());
				if (sourceFieldObject.getRelevantConfig(sourceIssue).getId().equals(destinationFieldObject.getRelevantConfig(destinationIssue).getId())) {
					// A shared configuration means the same options and type, so the source object
					// fits the destination as is.
					return value;
				}
			}

			FieldConfig remoteConfig = destinationFieldObject.getRelevantConfig(destinationIssue);
			CustomFieldType t = destinationFieldObject.getCustomFieldType();
			boolean multi = false;
			// Multi-value types produce collections and single-field types one value; any other
			// type is not handled.
			if (t instanceof AbstractMultiCFType) {
				multi = true;
			} else if (!(t instanceof AbstractSingleFieldType)) {
				return null;
			}
			// Text fields take the value as a string, so a user becomes its key and a list becomes
			// a comma-joined string.
			if (GenericTextCFType.class.isAssignableFrom(t.getClass())) {
				return getStringFromObject(value);
			} else {
				// The element type is the first generic argument of the field type's direct
				// superclass, e.g. a superclass AbstractMultiCFType<Option> selects the option
				// branch with multi set.
				ParameterizedType type = (ParameterizedType) t.getClass().getGenericSuperclass();
				Type genericType = type.getActualTypeArguments()[0];
				if (genericType.equals(Option.class)) {
					if (multi) {
						return getOptionsFromObject(value, remoteConfig);
					} else {
						return getOptionFromObject(value, remoteConfig);
					}
				} else if (genericType.equals(ApplicationUser.class)) {
					if (multi) {
						return getUsersFromObject(value);
					} else {
						return getUserFromObject(value);
					}
				} else if (genericType.equals(Date.class)) {
					// Multi-value date fields are not supported and give null.
					if (multi) {
						return null;
					} else {
						return getDateFromObject(value);
					}
				} else if (genericType.equals(Version.class)) {
					if (multi) {
						return getVersionsFromObject(value, destinationIssue);
					} else {
						return getVersionFromObject(value, destinationIssue);
					}
				} else if (genericType.equals(Project.class)) {
					if (multi) {
						return getProjectsFromObject(value);
					} else {
						return getProjectFromObject(value);
					}
				} else if (genericType.equals(ProjectComponent.class)) {
					if (multi) {
						return getComponentsFromObject(value, destinationIssue);
					} else {
						return getComponentFromObject(value, destinationIssue);
					}
				} else if (genericType.equals(String.class)) {
					if (multi) {
						return getStringsFromObject(value);
					} else {
						return getStringFromObject(value);
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * User, version, project and component lookups go to helpers built over the same source issue;
	 * only versions and components need the destination issue, since they belong to its project.
	 */
	public ApplicationUser getUserFromObject(Object object) {
		return userParamUtils.getUserFromObject(object);
	}

	private Collection<ApplicationUser> getUsersFromObject(Object object) {
		return userParamUtils.getUsersFromObject(object);
	}

	private Version getVersionFromObject(Object object, Issue destinationIssue) {
		return versionParamUtils.getVersionFromObject(object, destinationIssue);
	}

	public Collection<Version> getVersionsFromObject(Object object, Issue destinationIssue) {
		return versionParamUtils.getVersionsFromObject(object, destinationIssue);
	}

	private Project getProjectFromObject(Object object) {
		return projectParamUtils.getProjectFromObject(object);
	}

	private Collection<Project> getProjectsFromObject(Object object) {
		return projectParamUtils.getProjectsFromObject(object);
	}

	private ProjectComponent getComponentFromObject(Object object, Issue destinationIssue) {
		return componentParamUtils.getComponentFromObject(object, destinationIssue);
	}

	public Collection<ProjectComponent> getComponentsFromObject(Object object, Issue destinationIssue) {
		return componentParamUtils.getComponentsFromObject(object, destinationIssue);
	}
}
