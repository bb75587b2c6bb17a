/*
 * Writes the options held by a tree custom field into an issue's Lucene document, for both
 * searchable and stored-only indexing. The value may be one TreeOption or a collection of them;
 * each option is indexed on its own. Searchable indexing stores the option ID as a term and as doc
 * values, adds phrase text built from the option's path, and fills a "_parent" field with the
 * option's own ID plus every ancestor's ID. Stored-only indexing keeps just the ID and the path
 * with slashes turned into spaces.
 */
package ru.teltenia.jira.tree.indexer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.phrase.PhraseQuerySupportField;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.teltenia.jira.tree.jql.util.TreeIndexUtil;
import ru.teltenia.jira.tree.model.TreeOption;

public class TreeCustomFieldIndexer extends AbstractCustomFieldIndexer {

    private static final Logger log = LoggerFactory.getLogger(TreeCustomFieldIndexer.class);
    private final CustomField customField;
    /**
     * Suffix for the ancestor field; it is public, so other code can build the same field name.
     */
    public static final String PARENT_POSTFIX = "_parent";

    public TreeCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        super(fieldVisibilityManager, Assertions.notNull("customField", customField));
        this.customField = customField;
    }

    @Override
    public void addDocumentFieldsSearchable(Document document, Issue issue) {
        addDocumentFields(document, issue, true);
    }

    @Override
    public void addDocumentFieldsNotSearchable(Document document, Issue issue) {
        addDocumentFields(document, issue, false);
    }

    private void addFields(Document doc, @Nonnull TreeOption option, boolean searchable) {
        String indexValue = option.getStringId();
        if (searchable) {
            doc.add(new StringField(this.getDocumentFieldId(), indexValue, Field.Store.YES));
            // Doc values share the term field's name, so the same ID can be used for sorting and
            // grouping as well as matching.
            doc.add(new SortedSetDocValuesField(this.getDocumentFieldId(), new BytesRef(indexValue)));
            doc.add(new TextField(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), TreeIndexUtil.getValueForPathIndex(option), Field.Store.YES));
            // The option's own ID goes into the ancestor field too, e.g. option 7 with ancestors 3
            // and 1 writes "7", "3" and "1", so a term query for 3 on this field finds issues set
            // to 3 or to 7.
            doc.add(new StringField(this.getDocumentFieldId() + PARENT_POSTFIX, indexValue, Field.Store.YES));
            for (TreeOption parent: option.getParents()) {
                doc.add(new StringField(this.getDocumentFieldId() + PARENT_POSTFIX, parent.getStringId(), Field.Store.YES));
            }
        } else {
            doc.add(new StoredField(this.getDocumentFieldId(), indexValue));
            // Turns a path such as "A/B/C" into "A B C" so its parts are stored as separate words.
            doc.add(new StoredField(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), option.getPath().replaceAll("/", " ")));
        }
    }

    private void addDocumentFields(Document doc, Issue issue, boolean searchable) {
        try {
            Object value = this.customField.getValue(issue);
            // An issue with no value gets no fields for this custom field.
            if (value == null) return;

            if (value instanceof Collection) {
                for (Object o: (Collection<?>) value) {
                    // Elements that are not TreeOptions are skipped silently.
                    if (o instanceof TreeOption) {
                        this.addFields(doc, (TreeOption) o, searchable);
                    }
                }
            } else if (value instanceof TreeOption) {
                this.addFields(doc, (TreeOption) value, searchable);
            }
        } catch (NumberFormatException exception) {
            log.warn("Invalid custom field option");
        }
    }
}
