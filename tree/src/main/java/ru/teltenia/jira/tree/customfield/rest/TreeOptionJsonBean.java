/*
 * Jackson-serialized REST view of a tree option. shortBean fills the bean from a TreeOption, and
 * shortBeans maps a collection through it. The two call each other to walk down the option tree a
 * limited number of levels, so depth controls how much of the subtree appears in the JSON.
 */
package ru.teltenia.jira.tree.customfield.rest;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.JiraUrlCodec;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.teltenia.jira.tree.model.TreeOption;

public class TreeOptionJsonBean {

    @JsonProperty
    private String self;

    @JsonProperty
    private String name;

    @JsonProperty
    private String path;

    @JsonProperty
    private String id;

    @JsonProperty
    private String uuid;

    @JsonProperty
    private Collection<TreeOptionJsonBean> children;

    @JsonProperty
    private Boolean selectable;

    public String getSelf() { return self; }

    public void setSelf(String self) { this.self = self; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getId() { return id; }

    @JsonIgnore
    public void setId(Long id) { setId(String.valueOf(id)); }

    public void setId(String id) { this.id = id; }

    public Collection<TreeOptionJsonBean> getChildren() { return children; }

    public void setChildren(Collection<TreeOptionJsonBean> children) { this.children = children; }

    public static TreeOptionJsonBean shortBean(TreeOption option, JiraBaseUrls urls, Integer depth) {
        // A null or negative depth is treated as 0, which gives the option alone with no children.
        int d = depth == null || depth < 0 ? 0 : depth;
        // The depth is normalized before the null check, so a null option yields null whatever
        // depth was passed.
        if (option == null) {
            return null;
        }
        TreeOptionJsonBean bean = new TreeOptionJsonBean();
        // The string id is URL-encoded so that it forms a single path segment of the self link.
        bean.self = urls.baseUrl() + "/rest/treecf/1.0/option/" + JiraUrlCodec.encode(option.getStringId());
        bean.name = option.getName();
        bean.path = option.getPath();
        bean.id = option.getStringId();
        bean.selectable = option.isSelectable();
        bean.uuid = option.getUUID();
        // children are included only while the remaining depth is positive
        if (d > 0) {
            List<TreeOption> children = option.getChildren();
            if (children != null && !children.isEmpty()) {
                // With depth 2, this option's children are built with depth 1 and their children
                // with depth 0, giving three levels in total. The field stays null when there are
                // no children.
                d--;
                bean.children = shortBeans(children, urls, d);
            }
        }
        return bean;
    }

    public static Collection<TreeOptionJsonBean> shortBeans(Collection<TreeOption> allowedValues, JiraBaseUrls baseUrls, Integer depth) {
        // shortBean normalizes the depth again, so this only keeps each element call consistent.
        // allowedValues must not be null, because its size is read.
        if (depth == null || depth < 0) {
            depth = 0;
        }
        Collection<TreeOptionJsonBean> result = Lists.newArrayListWithCapacity(allowedValues.size());

        for (TreeOption option : allowedValues) {
            // A null element adds a null entry, so the result always has the same size as the
            // input.
            result.add(shortBean(option, baseUrls, depth));
        }
        return result;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
