// Stand-in for Jira's IssueIndexingService: the host searches its issues in memory, so re-indexing only records the time.
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostIndexing implements IssueIndexingService {
    private final Map<Long, Long> indexed = new ConcurrentHashMap<>();

    @Override
    public void reIndex(Issue issue) {
        indexed.put(issue.getId(), System.currentTimeMillis());
    }

    /** When the issue was last re-indexed (millis), or null. */
    public Long indexedAt(Long issueId) {
        return indexed.get(issueId);
    }
}
