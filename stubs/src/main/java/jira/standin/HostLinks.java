// Stand-in for Jira's IssueLinkTypeManager and IssueLinkManager: the data file's link types and issue links; users' new links.
package jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Link types and links come from the data file and from link; nothing removes a link, and
 * getSourceObject and getDestinationObject return fresh copies from HostIssues.
 */
public class HostLinks implements IssueLinkTypeManager, IssueLinkManager {
    private final List<IssueLinkType> types = new ArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final HostIssues issues;
    private final EventPublisher events;
    private final Users users;

    HostLinks(DataFile data, HostIssues issues, EventPublisher events, Users users) {
        this.issues = issues;
        this.events = events;
        this.users = users;
        for (DataFile.LinkType t : data.linkTypes) types.add(new Type(t));
        for (DataFile.Link l : data.links) {
            // Data file links name issues by key; each key must exist, or getId fails on null.
            links.add(new Link(l.type, issues.getIssueObject(l.from).getId(), issues.getIssueObject(l.to).getId()));
        }
    }

    /** A user links the source issue to the destination issue (IssueLinkCreatedEvent is sent). */
    public IssueLink link(ApplicationUser user, Issue source, Issue destination, long typeId) {
        users.setCurrent((HostUser) user);
        Link link = new Link(typeId, source.getId(), destination.getId());
        links.add(link);
        events.publish(new IssueLinkCreatedEvent(link));
        return link;
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypes() {
        return new ArrayList<>(types);
    }

    @Override
    public List<IssueLink> getInwardLinks(Long issueId) {
        return links.stream().filter(l -> l.destination == issueId).collect(Collectors.toList());
    }

    @Override
    public List<IssueLink> getOutwardLinks(Long issueId) {
        return links.stream().filter(l -> l.source == issueId).collect(Collectors.toList());
    }

    /** A link from the source issue (outward) to the destination issue (inward). */
    class Link implements IssueLink {
        final long type, source, destination;

        Link(long type, long source, long destination) {
            this.type = type;
            this.source = source;
            this.destination = destination;
        }

        @Override
        public Long getLinkTypeId() {
            return type;
        }

        @Override
        public Issue getSourceObject() {
            return issues.getIssueObject(source);
        }

        @Override
        public Issue getDestinationObject() {
            return issues.getIssueObject(destination);
        }
    }

    static class Type implements IssueLinkType {
        private final DataFile.LinkType type;

        Type(DataFile.LinkType type) {
            this.type = type;
        }

        @Override
        public Long getId() {
            return type.id;
        }

        @Override
        public String getName() {
            return type.name;
        }

        @Override
        public String getOutward() {
            return type.outward;
        }

        @Override
        public String getInward() {
            return type.inward;
        }
    }
}
