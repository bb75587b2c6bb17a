// Stand-in for Jira's IssueIndexingService: the issue index in memory (Lucene), one document per issue, filled by the searchers' indexers.
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;

public class HostIndexing implements IssueIndexingService {
    private static final String ISSUE_ID = "issue_id";
    private final List<FieldIndexer> indexers = new CopyOnWriteArrayList<>();
    private final HostIssues issues;
    private final IndexWriter writer;

    HostIndexing(HostIssues issues) {
        this.issues = issues;
        try {
            writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(new StandardAnalyzer()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds a searcher's indexers, then re-indexes every issue. */
    void addIndexers(List<FieldIndexer> more) {
        indexers.addAll(more);
        issues.all().forEach(this::reIndex);
    }

    /** Writes the issue's document anew: its id, and what each indexer adds (an issue without values keeps its document). */
    @Override
    public synchronized void reIndex(Issue issue) {
        Document doc = new Document();
        doc.add(new StringField(ISSUE_ID, String.valueOf(issue.getId()), Field.Store.YES));
        for (FieldIndexer indexer : indexers) indexer.addIndex(doc, issue);
        try {
            writer.updateDocument(new Term(ISSUE_ID, String.valueOf(issue.getId())), doc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The ids of the issues whose documents match the query. */
    synchronized Set<Long> search(Query query) {
        Set<Long> out = new HashSet<>();
        for (Document doc : documents(query)) out.add(Long.valueOf(doc.get(ISSUE_ID)));
        return out;
    }

    /** The values the issue's document holds in the field (stored values). */
    synchronized List<String> values(Long issueId, String field) {
        List<String> out = new ArrayList<>();
        for (Document doc : documents(new TermQuery(new Term(ISSUE_ID, String.valueOf(issueId))))) out.addAll(Arrays.asList(doc.getValues(field)));
        return out;
    }

    private List<Document> documents(Query query) {
        List<Document> out = new ArrayList<>();
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            for (ScoreDoc hit : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs) out.add(searcher.doc(hit.doc));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
