/*
 * Active Objects mapping for the context table, which links a Jira field configuration id to a
 * tree schema and stores per-context Boolean flags for display and selection.
 */
package ru.teltenia.jira.tree.admin.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("context")
@Indexes({
        @Index(name = "field_config", methodNames = "getFieldConfig"),
        @Index(name = "schema", methodNames = "getSchema")
})
public interface TreeContextEntity extends Entity
{

    @NotNull
    Long getFieldConfig();

    void setFieldConfig(Long fieldConfig);

    @NotNull
    TreeSchemaEntity getSchema();

    void setSchema(TreeSchemaEntity schema);

    // The flags are Boolean wrappers without @NotNull, so a row can hold null as well as true or
    // false.
    Boolean getShowPath();

    void setShowPath(Boolean showPath);

    Boolean getSearchEnable();

    void setSearchEnable(Boolean searchEnable);

    Boolean getSelectChildren();

    void setSelectChildren(Boolean selectChildren);

    Boolean getSelectParents();

    void setSelectParents(Boolean selectParents);

    Boolean getRestTree();

    void setRestTree(Boolean restTree);


}
