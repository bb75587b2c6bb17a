/*
 * Active Objects mapping for a named tree schema; its top-level options and the contexts that use
 * it are reached through reverse relations.
 */
package ru.teltenia.jira.tree.admin.entity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("schema")
@Indexes({
        @Index(name = "name", methodNames = "getName"),
        @Index(name = "uuid", methodNames = "getUUID")
})
public interface TreeSchemaEntity extends Entity
{

    @NotNull
    String getName();

    void setName(String name);

    String getUUID();

    void setUUID(String uuid);

    // The where clause keeps only root options, those with a null PARENT_ID; deeper levels are
    // reached through each option's getChildren.
    @OneToMany(reverse = "getSchema", where="PARENT_ID IS NULL")
    TreeOptionEntity[] getOptions();

    @OneToMany(reverse = "getSchema")
    TreeContextEntity[] getContexts();


}
