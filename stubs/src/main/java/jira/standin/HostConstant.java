// An issue constant from the data file: issue type, priority, status or resolution.
package jira.standin;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;

public class HostConstant implements IssueConstant {
    private final String id;
    private final String name;

    HostConstant(DataFile.Constant c) {
        id = c.id;
        name = c.name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A constant prints as its name in messages and string concatenation.
     */
    @Override
    public String toString() {
        return name;
    }

    public static class Type extends HostConstant implements IssueType {
        private final boolean subTask;

        Type(DataFile.Constant c) {
            super(c);
            subTask = c.subTask;
        }

        public boolean isSubTask() {
            return subTask;
        }
    }

    public static class Priority extends HostConstant implements com.atlassian.jira.issue.priority.Priority {
        Priority(DataFile.Constant c) {
            super(c);
        }
    }
}
