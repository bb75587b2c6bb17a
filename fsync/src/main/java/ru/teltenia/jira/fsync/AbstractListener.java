/*
 * Receives Jira issue, issue-change and link-creation events and passes each to a subclass's run
 * or syncLinkedIssue, which copy data between related issues. On startup it makes sure an event
 * type named "Synchronized" exists, then registers with the event publisher; destroy unregisters
 * it. The shared processingIssues list blocks re-entry: onIssueEvent reserves an issue key before
 * work starts, and the private run releases it in finally. Sync and comment events run on the
 * calling thread, and other types run on a new single-thread executor. syncComments, addComment
 * and dropAttachment let subclasses write comments and delete attachment copies on related issues.
 */
package ru.teltenia.jira.fsync;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.services.AttachmentLinkService;
import ru.teltenia.jira.fsync.services.CommentLinkService;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.ErrorService;
import ru.teltenia.jira.fsync.utils.GenericValueUtils;

/**
 * Subclasses supply run and syncLinkedIssue. The package-private fields and helpers are the part
 * of this class they share.
 */
abstract class AbstractListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;

    final AttachmentManager attachmentManager;
    final ConfigService configService;
    final ErrorService errorService;
    final AttachmentLinkService attachmentLinkService;

    private final CommentLinkService commentLinkService;
    private final CommentManager commentManager;
    private final EventTypeManager eventTypeManager;
    private final JsonEntityPropertyManager jsonEntityPropertyManager;

    /**
     * Cached "Synchronized" event type. It stays null until findEvent finds it, and onIssueEvent
     * returns early while it is still null.
     */
    EventType syncEvent;
    private final JiraAuthenticationContext authenticationContext;
    private final CommentPropertyService commentPropertyService;

    /**
     * Keys of issues whose sync is in progress. onIssueEvent drops any event for a key found here,
     * so events raised by the sync's own writes do not start another sync of the same issue. It is
     * static, so every subclass instance shares it, and synchronized, since the event thread and
     * the workers use it at once.
     */
    static final Collection<String> processingIssues = Collections.synchronizedList(new ArrayList<>());

    private static final String SD_PUBLIC_COMMENT_KEY = "sd.public.comment";
    private static final String SD_COMMENT_PROPERTY = "sd.comment.property";
    /**
     * Property value {"internal": true}, attached to every comment this class creates when
     * config.isInternalComment() is set.
     */
    private static final Map SD_PUBLIC_COMMENT_INTERNAL = new HashMap<String, Object>(){{ put("internal", true); }};

    private final static Logger log = LoggerFactory.getLogger(AbstractListener.class);

    AbstractListener(EventPublisher eventPublisher,
                     EventTypeManager eventTypeManager,
                     AttachmentManager attachmentManager,
                     CommentManager commentManager,
                     JiraAuthenticationContext authenticationContext,
                     ConfigService configService,
                     AttachmentLinkService attachmentLinkService,
                     JsonEntityPropertyManager jsonEntityPropertyManager,
                     CommentLinkService commentLinkService,
                     ErrorService errorService) {
        this.eventPublisher   = eventPublisher;
        this.eventTypeManager = eventTypeManager;
        this.attachmentManager = attachmentManager;
        this.attachmentLinkService = attachmentLinkService;
        this.commentLinkService = commentLinkService;
        this.commentManager = commentManager;
        this.configService = configService;
        this.jsonEntityPropertyManager = jsonEntityPropertyManager;
        this.errorService = errorService;

        this.authenticationContext = authenticationContext;
        // Looked up through ComponentAccessor rather than passed in, and used only by
        // onIssueChange.
        commentPropertyService = ComponentAccessor.getComponent(CommentPropertyService.class);
    }

    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * Caches the first event type whose name is exactly "Synchronized". When none exists it
     * returns null and leaves syncEvent null, so the next call searches again.
     */
    private EventType findEvent() {
        if (syncEvent == null) {
            for (EventType e : eventTypeManager.getEventTypes()) {
                if (e.getName().equals("Synchronized")) {
                    syncEvent = e;
                    return syncEvent;
                }
            }
            return null;
        } else {
            return syncEvent;
        }
    }

    /**
     * Creates the missing type using the template id of the Issue Updated event. It then calls
     * findEvent again only to fill syncEvent, so the return value is ignored.
     */
    private void checkEventType() {
        if (findEvent() == null) {
            EventType updateEvent = eventTypeManager.getEventType(EventType.ISSUE_UPDATED_ID);
            eventTypeManager.addEventType(new EventType("Synchronized", "Synchronized event", updateEvent.getTemplateId()));
            findEvent();
        }
    }

    /**
     * The event type is prepared before registration, so events arriving after this normally find
     * syncEvent already set.
     */
    public void afterPropertiesSet() {
        checkEventType();
        eventPublisher.register(this);
    }

    /**
     * Syncs both directions of a new link on a separate single-thread executor, shut down once the
     * sync is submitted, so the link creation does not wait for the sync. The user is read here, on
     * the thread that raised the event, before the work is handed off.
     */
    @EventListener
    public void onLinkEvent(IssueLinkCreatedEvent issueLinkCreatedEvent) {
        Issue source = issueLinkCreatedEvent.getIssueLink().getSourceObject();
        Issue dest = issueLinkCreatedEvent.getIssueLink().getDestinationObject();

        ApplicationUser user = authenticationContext.getLoggedInUser();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                () -> {
                    long startRun = System.currentTimeMillis();
                    try {
                        // Both directions share one try, so an exception in the first call skips
                        // the second. Only the message is logged.
                        syncLinkedIssue(source, dest, user);
                        syncLinkedIssue(dest, source, user);
                    } catch (Exception e){
                        log.error(e.getMessage());
                    }

                    log.info("Jira Sync field listener executed in " + (System.currentTimeMillis() - startRun) + " milliseconds");

                    return null;
                }
        );
        // The worker thread ends once the submitted sync is done.
        executor.shutdown();
    }

    /**
     * Deleted-issue events are ignored. A key already in processingIssues means a sync of that
     * issue is running, so the event is dropped. Whatever path runs next, the private run releases
     * the key in its finally block.
     */
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {

        if (issueEvent.getEventTypeId().equals(EventType.ISSUE_DELETED_ID)) {
            return;
        }

        // Retries setup in case the type was not available at startup. With no sync event type,
        // nothing is synced.
        if (syncEvent == null) {
            checkEventType();
            if (syncEvent == null) {
                return;
            }
        }

        Issue issue = issueEvent.getIssue();
        Long eventTypeId = issueEvent.getEventTypeId();

        // The check and the add are one step, so two events of one issue never both pass.
        synchronized (processingIssues) {
            if (issue == null || issue.getKey() == null || processingIssues.contains(issue.getKey())){
                return;
            }

            processingIssues.add(issue.getKey());
        }

        // Example: a comment-added event is handled on the thread that raised it, while an Issue
        // Updated event is handed to a new executor. Either way the key stays reserved until run
        // returns.
        if (eventTypeId.equals(syncEvent.getId())
                || eventTypeId.equals(EventType.ISSUE_COMMENT_EDITED_ID)
                || eventTypeId.equals(EventType.ISSUE_COMMENTED_ID)
                || eventTypeId.equals(EventType.ISSUE_COMMENT_DELETED_ID)
        ) {
            // The last argument is true only for the comment-edited type, which makes the subclass
            // update copies instead of adding new ones.
            run(issue, issueEvent, issueEvent.getUser(), EventType.ISSUE_COMMENT_EDITED_ID.equals(issueEvent.getEventTypeId()));
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(
                    () -> {
                        long startRun = System.currentTimeMillis();
                        run(issue, issueEvent, issueEvent.getUser(), EventType.ISSUE_COMMENT_EDITED_ID.equals(issueEvent.getEventTypeId()));

                        log.info("Jira Sync field listener executed in " + (System.currentTimeMillis() - startRun) + " milliseconds");

                        return null;
                    }
            );
            executor.shutdown();
        }

    }

    /**
     * Acts only when the event has both an author and a comment, and that comment has the property
     * "sd.allow.public.comment". It also needs an "Attachment" change item. It then builds an
     * Issue Updated IssueEvent with an empty parameter map and calls the abstract run directly
     * with the event's own change items. The key is held in processingIssues for the whole call,
     * so issue events raised by that run are dropped.
     */
    @EventListener
    public void onIssueChange(IssueChangedEvent event) throws GenericEntityException {

        if (event.getAuthor().isPresent() && event.getComment().isPresent()) {
            List<EntityProperty> out = commentPropertyService.getProperties(event.getAuthor().get(), event.getComment().get().getId());

            for (EntityProperty p : out) {
                if ("sd.allow.public.comment".equals(p.getKey())) {
                    for (ChangeItemBean b : event.getChangeItems()) {
                        if (b.getField().equals("Attachment")) {
                            processingIssues.add(event.getIssue().getKey());
                            try {
                                IssueEvent issueEvent = new IssueEvent(event.getIssue(), event.getAuthor().get(),null, null, null, new HashMap<>(), EventType.ISSUE_UPDATED_ID);
                                run(event.getIssue(), issueEvent, event.getChangeItems(), event.getAuthor().get(), false);
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            } finally {
                                processingIssues.remove(event.getIssue().getKey());
                            }
                            // Stops after the first Attachment item, so run is called at most once
                            // for each matching property.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the event's change log into ChangeItemBean entries and delegates. Exceptions are
     * logged by message only. The finally block releases the key reserved by onIssueEvent even on
     * failure; otherwise that issue would never sync again.
     */
    private void run(Issue issue, IssueEvent issueEvent, ApplicationUser user, boolean isCommentEdited) {
        try {
            Collection<ChangeItemBean> changeLog = GenericValueUtils.getChanges(issueEvent.getChangeLog());
            run(issue, issueEvent, changeLog, user, isCommentEdited);
        }catch (Exception e){
            log.error(e.getMessage());
        } finally {
            processingIssues.remove(issue.getKey());
        }
    }

    /**
     * Called while the issue's key is held in processingIssues. changes may be empty when the
     * event carries no change log.
     */
    abstract void run(Issue issue, IssueEvent issueEvent, Collection<ChangeItemBean> changes, ApplicationUser user, boolean isCommentEdit);

    /**
     * Called from onLinkEvent once for each direction of a new link.
     */
    abstract void syncLinkedIssue(Issue issue, Issue relatedIssue, ApplicationUser user) throws GenericEntityException ;

    /**
     * Works in two phases. If commentEdited is set, existing copies found through
     * CommentLinkService are rewritten, and links to deleted comments are dropped. Then every
     * related issue except the source, and except those just updated, gets a new copy, and the
     * copy is linked to the original.
     */
    void syncComments(Issue issue,
                      Set<Issue> relatedIssues,
                      Comment comment,
                      boolean commentEdited,
                      ApplicationUser syncUser,
                      I18nHelper i18n,
                      ConfigModel config){

        log.debug("Start sync comments");


        List<String> updatedIssues = new ArrayList<>();

        if (commentEdited){

            log.debug("Get linked comments");
            List<Long> linkedComments = commentLinkService.getLinks(comment.getId());

            for (Long commentId : linkedComments){
                MutableComment linkedComment = commentManager.getMutableComment(commentId);

                if (linkedComment == null){
                    log.debug("Drop link with id: {}", commentId);
                    commentLinkService.dropLink(commentId);
                    continue;
                }

                // Only copies on one of the given related issues, and not on the source issue
                // itself, are rewritten.
                if (relatedIssues.contains(linkedComment.getIssue()) && !issue.equals(linkedComment.getIssue())) {

                    if (config.isSimpleCommentSync()){
                        linkedComment.setBody(comment.getBody());
                    } else {
                        // Both prefixes use the username of whoever last edited the comment, not
                        // its original author.
                        String prefixEdited = "[~" + comment.getUpdateAuthorApplicationUser().getUsername() + "] "
                                + i18n.getText("fsync.vm.text.comment_edited");
                        String prefixAdded = "[~" + comment.getUpdateAuthorApplicationUser().getUsername() + "] "
                                + i18n.getText("fsync.vm.text.add_comment");

                        if (comment.getBody().startsWith(prefixEdited)){
                            linkedComment.setBody(comment.getBody());
                        } else if (comment.getBody().startsWith(prefixAdded)){
                            // A synced copy carries a one-line header followed by the text.
                            // Splitting with a limit of 2 keeps everything after the first
                            // newline. Example: "[~u1] <added text> ABC-1:\nhello" gives parts[1]
                            // = "hello", which is then placed under the edited prefix.
                            String[] parts = comment.getBody().split("\n", 2);
                            if (parts.length > 1)
                                linkedComment.setBody(prefixEdited + " " + issue.getKey() + ":\n" + parts[1]);
                            else
                                linkedComment.setBody(prefixEdited + " " + issue.getKey() + ":\n" + comment.getBody());
                        } else {
                            linkedComment.setBody(prefixEdited + " " + issue.getKey() + ":\n" + comment.getBody());
                        }
                    }

                    log.debug("Update comment with id: {} for {}", linkedComment.getId(), linkedComment.getIssue().getKey());
                    commentManager.update(linkedComment, config.isCommentEvent());
                    // Recorded by issue key, so the second phase does not also create a new copy
                    // in an issue whose copy was just updated.
                    updatedIssues.add(linkedComment.getIssue().getKey());
                }
            }

        }

        for (Issue relatedIssue : relatedIssues){

            if (updatedIssues.contains(relatedIssue.getKey()) || issue.equals(relatedIssue))
                continue;

            log.debug("Get mutable issue for add comment");
            MutableIssue muIssue = ComponentAccessor.getIssueManager().getIssueObject(relatedIssue.getId());

            log.debug("Init comment body");
            String body;

            if (config.isSimpleCommentSync()){
                body = comment.getBody();
            } else {
                String prefix = "[~" + comment.getAuthorApplicationUser().getUsername() + "] "
                        + i18n.getText("fsync.vm.text.add_comment");

                // A body that already starts with this prefix came from an earlier sync and is
                // kept as is, so it is not prefixed twice. Otherwise, for author u1 on ABC-1,
                // "hello" becomes "[~u1] <added text> ABC-1:\nhello".
                if (comment.getBody().startsWith(prefix)){
                    body = comment.getBody();
                } else {
                    body = prefix + " " + issue.getKey() + ":\n" + comment.getBody();
                }
            }

            log.debug("Create comment for {}", relatedIssue.getKey());
            Map<String, JSONObject> properties = new HashMap<>();
            if (config.isInternalComment())
                properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject(SD_PUBLIC_COMMENT_INTERNAL));

            // The copy keeps the original's group level, role level and creation date, but its
            // author is syncUser. The last argument decides whether a comment event is sent.
            Comment newComment = commentManager.create(muIssue, syncUser, body, comment.getGroupLevel(), comment.getRoleLevelId(), comment.getCreated(), properties, config.isCommentEvent());
            // The same internal flag is also stored through the entity property manager under the
            // comment-property entity name for the new comment id.
            if (config.isInternalComment())
                jsonEntityPropertyManager.put(syncUser, SD_COMMENT_PROPERTY, newComment.getId(),SD_PUBLIC_COMMENT_KEY, "{ \"internal\" : true}" , (BiFunction) null, false);
            log.debug("Create link for comment with id: {}", newComment.getId());
            // The link runs from the original id to the copy id. That is the direction getLinks
            // reads when the original is later edited.
            commentLinkService.makeLink(comment.getId(), newComment.getId());
        }
    }

    /**
     * Posts the same text to every issue in the set, dated now and with no group or role
     * restriction. No comment link is recorded, so later edits of this text are not carried over.
     */
    void addComment(Set<Issue> relatedIssues, String comment, ApplicationUser syncUser, ConfigModel config) {
        log.debug("Start add comments");

        for (Issue relatedIssue : relatedIssues){
            log.debug("Add comments for {}", relatedIssue.getKey());
            MutableIssue muIssue = ComponentAccessor.getIssueManager().getIssueObject(relatedIssue.getId());

            Map<String, JSONObject> properties = new HashMap<>();
            if (config.isInternalComment())
                properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject(SD_PUBLIC_COMMENT_INTERNAL));

            Comment newComment = commentManager.create(muIssue, syncUser, comment, null, null, new Date(), properties, config.isCommentEvent());
            if (config.isInternalComment())
                jsonEntityPropertyManager.put(syncUser, SD_COMMENT_PROPERTY, newComment.getId(), SD_PUBLIC_COMMENT_KEY, "{ \"internal\" : true}" , (BiFunction) null, false);
            log.debug("Created comment for {}: {}", relatedIssue.getKey(), newComment.getId());
        }
    }

    /**
     * Finds copies of attachment attachId through AttachmentLinkService and deletes only those on
     * the given related issues. Copies that no longer exist are skipped. A RemoveException is
     * logged and the loop moves on to the next copy.
     */
    void dropAttachment(Long attachId, Set<Issue> relatedIssues) {
        log.debug("start dropping attachment");

        List<Long> linkedAttachments = attachmentLinkService.getLinks(attachId);

        for (Long linkedAttachId : linkedAttachments){
            log.debug("check attach with id: {}", linkedAttachId);
            Attachment attachment = attachmentManager.getAttachment(linkedAttachId);
            if (attachment == null){
                continue;
            }

            if (relatedIssues.contains(attachment.getIssue())){
                try {
                    log.debug("Try drop attachment {} for {}", attachment.getFilename(), attachment.getIssue().getKey());
                    attachmentManager.deleteAttachment(attachment);
                    attachmentLinkService.dropLink(attachId);
                } catch (RemoveException e) {
                    log.debug("Can't remove attach");
                    e.printStackTrace();
                }
            }
        }
    }
}
