/*
 * Converts a change-group GenericValue into ChangeItemBean objects by loading its related
 * ChildChangeItem rows and copying their field type, field name, old and new raw values and
 * display strings.
 */
package ru.teltenia.jira.fsync.utils;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class GenericValueUtils {

    public static Collection<ChangeItemBean> getChanges(final GenericValue changeLog) {
        List<ChangeItemBean> out = new ArrayList<>();
        // A null change group yields null rather than an empty list; FieldUtils treats a null
        // change log as having no attachment value.
        if (changeLog == null) {
            return null;
        }
        try {
            // If this load throws GenericEntityException, the exception is dropped and the empty
            // list is returned.
            List<GenericValue> changeItems = changeLog.getRelated("ChildChangeItem");
            for (final GenericValue changeItem : changeItems) {
                out.add(new ChangeItemBean(
                        changeItem.getString("fieldtype"),
                        changeItem.getString("field"),
                        changeItem.getString("oldvalue"),
                        changeItem.getString("oldstring"),
                        changeItem.getString("newvalue"),
                        changeItem.getString("newstring")
                ));
            }
        } catch (GenericEntityException e) { }
        return out;
    }

}
