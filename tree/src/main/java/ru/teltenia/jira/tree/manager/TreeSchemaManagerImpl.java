/*
 * Implements the tree schema manager over two storage services built on ActiveObjects in the
 * constructor. Jira's FieldConfigSchemeManager translates fields and field configs into config
 * scheme ids. Schemas and contexts are stored keyed by those ids. The "valid option" methods map
 * an option to its counterpart in a target schema: they return it as is when it already belongs
 * there, and otherwise look up the option with the same UUID in that schema.
 */
package ru.teltenia.jira.tree.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.admin.service.TreeContextService;
import ru.teltenia.jira.tree.admin.service.TreeOptionService;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

@ExportAsService({TreeSchemaManager.class})
@Component
public class TreeSchemaManagerImpl implements TreeSchemaManager {

    private final TreeContextService treeContextService;
    private final TreeOptionService treeOptionService;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;

    @Autowired
    public TreeSchemaManagerImpl(@ComponentImport FieldConfigSchemeManager fieldConfigSchemeManager,
                                 @ComponentImport I18nHelper i18n,
                                 @ComponentImport ActiveObjects ao) {
        // Both services are created here over the same ActiveObjects instance rather than being
        // injected, so this class owns them.
        this.treeContextService = new TreeContextService(ao);
        this.treeOptionService = new TreeOptionService(ao, i18n);
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
    }

    @Override
    public TreeSchema getSchema(int id) {
        return treeContextService.getSchema(id);
    }

    @Override
    public TreeSchema getSchema(FieldConfigScheme fieldConfigScheme) {
        // fieldConfigScheme is dereferenced without a null check, unlike
        // getContext(FieldConfigScheme).
        return treeContextService.getSchema(fieldConfigScheme.getId());
    }

    @Override
    public TreeSchema getSchema(FieldConfig fieldConfig) {
        if (fieldConfig != null) {
            // Goes from the field config to its owning scheme; a null config or a config with no
            // scheme yields null.
            FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getConfigSchemeForFieldConfig(fieldConfig);
            if (fieldConfigScheme != null) return getSchema(fieldConfigScheme);
        }
        return null;
    }

    @Override
    public TreeContext getContext(FieldConfigScheme fieldConfigScheme) {
        if (fieldConfigScheme == null) return null;
        return treeContextService.getContext(fieldConfigScheme.getId());
    }


    @Override
    public TreeContext getContext(Integer contextId) {
        return treeContextService.getContextById(contextId);
    }

    @Override
    public List<TreeContext> findContexts(CustomField customfield) {
        List<FieldConfigScheme> configSchemes = fieldConfigSchemeManager.getConfigSchemesForField(customfield);
        List<TreeContext> out = new ArrayList<>();
        for (FieldConfigScheme fieldConfigScheme : configSchemes) {
            // Schemes with no stored tree context are skipped, so the result can be shorter than
            // the scheme list.
            TreeContext context = treeContextService.getContext(fieldConfigScheme.getId());
            if(context != null) {
                out.add(context);
            }
        }
        return out;
    }

    @Override
    public TreeOption getOptionById(Integer optionId) {
        if (optionId == null) return null;
        return treeOptionService.get(optionId);
    }

    // Restricts the name search to the field's own config scheme ids; a null field gives an empty
    // list.
    public List<TreeOption> findOptionByName(CustomField customField, String optionName, int limit) {
        if(customField != null) {
            Set<Long> fieldConfigSchemeIds = new HashSet<>();
            for (FieldConfigScheme fieldConfigScheme : customField.getConfigurationSchemes()) {
                fieldConfigSchemeIds.add(fieldConfigScheme.getId());
            }
            return treeOptionService.findByName(optionName, fieldConfigSchemeIds, limit);
        }
        return new ArrayList<>();
    }

    @Override
    public List<TreeOption> findOptionByName(String optionName, int limit) {
        return findOptionByName(optionName, limit, 0);
    }

    @Override
    public List<TreeOption> findOptionByName(String optionName, int limit, int offset) {
        // A null or empty name returns an empty list without querying storage.
        if(optionName != null && !optionName.isEmpty()) {
            return treeOptionService.findByName(optionName, limit, offset);
        }
        return new ArrayList<>();
    }

    @Override
    public List<TreeOption> findOptionByPrefix(Collection<Integer> schemaIds, String prefix, int limit) {
        if(schemaIds != null && !schemaIds.isEmpty() && prefix != null && !prefix.isEmpty()) {
            return treeOptionService.findByPrefix(schemaIds, prefix, limit);
        }
        return new ArrayList<>();
    }

    @Override
    public List<TreeOption> getOptions(int limit) {
        return treeOptionService.getAll(limit);
    }

    @Override
    public List<TreeOption> getOptions(TreeSchema schema, int limit) {
        return treeOptionService.getForSchema(schema, limit);
    }

    @Override
    public TreeOption getOptionByName(TreeSchema schema, String name) {
        return treeOptionService.getByName(schema, name);
    }


    @Override
    public List<TreeOption> getRootOptionsForField(CustomField customField) {
        // The set keeps each schema once even when several config schemes point to it, relying on
        // TreeSchema equality.
        Set<TreeSchema> schemas = new HashSet<>();
        for(FieldConfigScheme configScheme : customField.getConfigurationSchemes()) {
            TreeSchema s = getSchema(configScheme);
            if(s != null) {
                schemas.add(s);
            }
        }
        List<TreeOption> out = new ArrayList<>();
        for (TreeSchema s : schemas) {
            // Options from every distinct schema are appended in set iteration order, so the order
            // across schemas is unspecified.
            out.addAll(s.getOptions());
        }
        return out;
    }

    @Override
    public List<TreeOption> getValidOptions(TreeSchema schema, Collection<TreeOption> options) {
        List<TreeOption> out = new ArrayList<>();
        // A null collection yields an empty list. Options with no counterpart in the schema are
        // dropped, so the output can be shorter than the input.
        if(options != null) {
            for(TreeOption o : options) {
                TreeOption validOption = getValidOption(schema, o);
                if(validOption != null) {
                    out.add(validOption);
                }
            }
        }
        return out;
    }

    @Override
    public List<TreeOption> getValidOptions(Integer schemaId, Collection<Object> optionIds) {
        List<TreeOption> out = new ArrayList<>();
        if(optionIds != null) {
            for(Object o : optionIds) {
                TreeOption validOption = getValidOption(schemaId, o);
                if(validOption != null) {
                    out.add(validOption);
                }
            }
        }
        return out;
    }

    @Override
    public TreeOption getValidOption(TreeSchema schema, TreeOption option) {
        if(schema != null && option != null) {
            // E.g. an option of schema 3 checked against schema 5 is replaced by the schema-5
            // option with the same UUID, or null if none exists.
            if(option.getSchemaId().equals(schema.getId())) {
                return option;
            } else {
                return treeOptionService.getValidOption(schema.getId(), option.getUUID());
            }
        }
        return null;

    }

    @Override
    public TreeOption getValidOption(Integer schemaId, Object optionId) {
        Integer id;
        // A non-numeric String makes parseInt throw NumberFormatException. A null optionId casts
        // to null, and getOptionById then returns null.
        if(optionId instanceof String) {
            id = Integer.parseInt((String) optionId);
        } else {
            id = (Integer) optionId;
        }

        TreeOption option = getOptionById(id);
        if(schemaId == null) {
            return option;
        }
        // Only an option from another schema is remapped by UUID; an option already in schemaId,
        // or a null option, is returned unchanged.
        if(option != null && !schemaId.equals(option.getSchemaId())) {
            return treeOptionService.getValidOption(schemaId, option.getUUID());
        }
        return option;
    }

    @Override
    public List<String> getIds(List<TreeOption> options) {
        List<String> out = new ArrayList<>();
        if(options != null) {
            for(TreeOption option : options) {
                // Input order is kept; a null list gives an empty list.
                out.add(option.getStringId());
            }
        }
        return out;
    }

    @Override
    public boolean nameExists(String optionName) {
        return treeOptionService.nameExists(optionName);
    }

    @Override
    public boolean idExists(Integer optionId) {
        return treeOptionService.idExists(optionId);
    }

    public List<TreeOption> findOptions(TreeSchema treeSchema, String query, Boolean byPath, int limit, int offset) {
        // treeSchema must not be null, since its id is read directly.
        return treeOptionService.find(treeSchema.getId(), query, byPath, limit, offset);
    }

    public Integer countOptions(TreeSchema treeSchema, String query, Boolean byPath) {
        return treeOptionService.count(treeSchema.getId(), query, byPath);
    }
}
