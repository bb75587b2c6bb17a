/*
 * Stored sync configuration. It holds a name and description, the sync user, enable and
 * notification switches, a selector type, JQL, bsh and filter JQL texts, and event settings. It
 * also reaches its project and issue type link rows, field pairs and selector links, and through
 * ConfigToFilter join rows its filters. UNLIMITED string length lets the long text columns go past
 * the default column size.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface ConfigEntity extends Entity {
    String getName();
    void setName(String name);

    /* Description */
    @StringLength(value = StringLength.UNLIMITED)
    String getDescription();
    @StringLength(value = StringLength.UNLIMITED)
    void setDescription(String description);

    /**
     * Returns the project link rows whose getConfigEntity points at this config; reverse names
     * that accessor on ConfigToProject.
     */
    @OneToMany(reverse = "getConfigEntity")
    ConfigToProject[] getProjects();

    @OneToMany(reverse = "getConfigEntity")
    ConfigToIssueType[] getIssueTypes();

    /* Fieldmaps */
    @OneToMany
    FieldPairEntity[] getFieldPairs();

    /* Selector links */
    @OneToMany
    SelectorLink[] getSelectorLinks();

    boolean getNotificationEnable();
    void setNotificationEnable(boolean value);

    String getSyncUser();
    void setSyncUser(String username);

    boolean getEnabled();
    void setEnabled(boolean value);

    String getSelectorType();
    void setSelectorType(String value);

    /* JQL */
    @StringLength(value = StringLength.UNLIMITED)
    String getJql();
    @StringLength(value = StringLength.UNLIMITED)
    void setJql(String value);

    /* bsh */
    @StringLength(value = StringLength.UNLIMITED)
    String getBsh();
    @StringLength(value = StringLength.UNLIMITED)
    void setBsh(String value);

    /* filter */
    @StringLength(value = StringLength.UNLIMITED)
    String getFilterJql();
    @StringLength(value = StringLength.UNLIMITED)
    void setFilterJql(String value);

    /**
     * These flags are boxed Booleans and can read back as null, unlike the primitive boolean
     * getters, so callers must handle null.
     */
    Boolean isCommentEvent();
    void setCommentEvent(Boolean value);

    Boolean isInternalComment();
    void setInternalComment(Boolean value);

    Boolean isSimpleComment();
    void setSimpleComment(Boolean value);

    Boolean isLinkEvent();
    void setLinkEvent(Boolean value);

    Boolean isCheckEventList();
    void setCheckEventList(Boolean value);

    String getEventList();
    void setEventList(String value);

    Boolean isIgnoreEventList();
    void setIgnoreEventList(Boolean value);

    /**
     * Filters reached through ConfigToFilter join rows, so one filter can be shared by several
     * configs and one config can have several filters.
     */
    @ManyToMany(ConfigToFilter.class)
    FilterEntity[] getFilterEntities();

    boolean getJoinFilters();
    void setJoinFilters(boolean join);
}
