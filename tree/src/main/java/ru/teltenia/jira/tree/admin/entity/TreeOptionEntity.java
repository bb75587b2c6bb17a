/*
 * Active Objects mapping for one node of an option tree. Each row belongs to a schema, may point
 * to a parent row, and stores its name, its order among siblings, whether it is selectable, a UUID
 * and a path. Lower-cased copies of the name and the path are kept in their own indexed columns
 * beside the originals.
 */
package ru.teltenia.jira.tree.admin.entity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("option")
@Indexes({
        @Index(name = "name", methodNames = "getName"),
        @Index(name = "parent", methodNames = "getParent"),
        @Index(name = "selectable", methodNames = "isSelectable"),
        @Index(name = "sequence", methodNames = "getSequence"),
        @Index(name = "schema", methodNames = "getSchema"),
        @Index(name = "uuid", methodNames = "getUUID"),
        @Index(name = "name_lower", methodNames = "getNameLower"),
        @Index(name = "path", methodNames = "getPath"),
        @Index(name = "path_lower", methodNames = "getPathLower")

})
public interface TreeOptionEntity extends Entity
{

    @NotNull
    String getName();

    void setName(String name);

    // A null parent marks a top-level option, and TreeSchemaEntity.getOptions selects exactly
    // those rows.
    TreeOptionEntity getParent();

    void setParent(TreeOptionEntity parent);

    @NotNull
    TreeSchemaEntity getSchema();

    void setSchema(TreeSchemaEntity schema);

    Integer getSequence();

    void setSequence(Integer sequence);

    Boolean isSelectable();

    void setSelectable(Boolean selectable);

    // Children are not stored on this row; Active Objects resolves them as the rows whose parent
    // points at this one.
    @OneToMany(reverse = "getParent")
    TreeOptionEntity[] getChildren();

    String getUUID();

    void setUUID(String UUID);

    // The lower-case copies are separate columns filled by whoever writes the entity; nothing here
    // keeps them in step with the name and the path.
    String getNameLower();

    void setNameLower(String name);

    // The path and its lower-case copy are both limited to 450 characters by their column length.
    @StringLength(450)
    String getPath();

    void setPath(String path);

    @StringLength(450)
    String getPathLower();

    void setPathLower(String pathLower);

}
