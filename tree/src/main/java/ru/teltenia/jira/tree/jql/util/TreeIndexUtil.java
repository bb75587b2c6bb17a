package ru.teltenia.jira.tree.jql.util;

import com.atlassian.jira.issue.index.indexers.phrase.PhraseQuerySupportField;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import ru.teltenia.jira.tree.model.TreeOption;

/**
 * The path text of the index: an option's path as words, searched with "~". The words are those
 * of Lucene's StandardAnalyzer, which the issue index uses for text fields.
 */
public final class TreeIndexUtil {

    private static final Analyzer ANALYZER = new StandardAnalyzer();

    private TreeIndexUtil() {
    }

    /**
     * The path with its slashes as spaces: "A/B/C" gives "A B C".
     */
    public static String getValueForPathIndex(TreeOption option) {
        return option.getPath().replaceAll("/", " ");
    }

    /**
     * Matches the documents whose path text of the field holds every word of the text; no word
     * matches nothing.
     */
    public static Query getPathQuery(String fieldId, String text) {
        String field = PhraseQuerySupportField.forIndexField(fieldId);
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        int words = 0;
        try (TokenStream tokens = ANALYZER.tokenStream(field, text.replaceAll("/", " "))) {
            CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            tokens.reset();
            while (tokens.incrementToken()) {
                query.add(new TermQuery(new Term(field, term.toString())), BooleanClause.Occur.MUST);
                words++;
            }
            tokens.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return words == 0 ? new MatchNoDocsQuery() : query.build();
    }
}
