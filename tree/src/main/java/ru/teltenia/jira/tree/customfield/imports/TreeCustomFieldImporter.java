/*
 * Carries a tree custom field's option id across a Jira project import. The check step flags each
 * non-null old option id with the custom field option mapper. The mapping step then looks that
 * same old id up in the mapper and stores the new id it returns.
 */
package ru.teltenia.jira.tree.customfield.imports;

import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldValue;
import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;

import org.springframework.stereotype.Component;

@Component
public class TreeCustomFieldImporter implements ProjectCustomFieldImporter {

  @Override
  public MessageSet canMapImportValue(ProjectImportMapper projectImportMapper,
      ExternalCustomFieldValue customFieldValue, FieldConfig fieldConfig, I18nHelper i18nHelper) {

    final String optionOldId = customFieldValue.getValue();
    if (optionOldId != null) {
      // Flagging marks the option as needed, so the mapper is asked to resolve it. A null value
      // has no option to map and is skipped.
      projectImportMapper.getCustomFieldOptionMapper().flagValueAsRequired(optionOldId);
    }

    // No MessageSet is built here, so this step adds no messages of its own.
    return null;
  }

  @Override
  public MappedCustomFieldValue getMappedImportValue(ProjectImportMapper projectImportMapper,
      ExternalCustomFieldValue customFieldValue, FieldConfig fieldConfig) {
    final String optionOldId = customFieldValue.getValue();
    // The old id is looked up without a null check, which relies on the id having been flagged
    // during the check step.
    final String optionNewId = projectImportMapper.getCustomFieldOptionMapper().getMappedId(optionOldId);

    // The stored value is the mapped option id, and the second argument, the parent key, is left
    // null.
    return new MappedCustomFieldValue(optionNewId, null);
  }

}
