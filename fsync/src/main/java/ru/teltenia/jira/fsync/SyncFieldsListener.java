/*
 * Mirrors field values, comments and attachments from an issue that raised an event onto the
 * issues each sync config relates to it. `run` and `syncLinkedIssue` pick the configs that apply
 * and resolve the user who writes the changes. `syncFields` then gathers related issues and builds
 * a SyncParameters from the config's field pairs. It mirrors the comment, removes deleted
 * attachments, adds the generated comment, and stores each related issue before copying and
 * linking new attachments. Failures are recorded through errorService instead of being thrown. The
 * state shared with the base listener is `processingIssues` and `syncEvent`.
 */
package ru.teltenia.jira.fsync;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Either;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentError;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.FieldPairModel;
import ru.teltenia.jira.fsync.services.AttachmentLinkService;
import ru.teltenia.jira.fsync.services.CommentLinkService;
import ru.teltenia.jira.fsync.services.ConfigService;
import ru.teltenia.jira.fsync.services.ErrorService;
import ru.teltenia.jira.fsync.utils.FieldUtils;
import ru.teltenia.jira.fsync.utils.ReceiveIssuesException;
import ru.teltenia.jira.fsync.utils.SyncAttach;
import ru.teltenia.jira.fsync.utils.SyncParameters;
import ru.teltenia.jira.fsync.utils.params.CommentParam;

@Component
public class SyncFieldsListener extends AbstractListener {
    @ComponentImport
    private final IssueManager issueManager;
    @ComponentImport
    private final OptionsManager optionsManager;
    @ComponentImport
    private final ProjectManager projectManager;
    @ComponentImport
    private final CustomFieldManager customFieldManager;
    @ComponentImport
    private final IssueIndexingService issueIndexingService;

    private final FieldUtils fieldUtils;

    private static final Logger log = LoggerFactory.getLogger(SyncFieldsListener.class);

    /**
     * Event, attachment, comment, config, link and error services go to the base listener, which
     * holds the `attachmentManager`, `configService`, `attachmentLinkService` and `errorService`
     * used below.
     */
    @Autowired
    SyncFieldsListener(@ComponentImport EventPublisher eventPublisher,
                       @ComponentImport EventTypeManager eventTypeManager,
                       @ComponentImport AttachmentManager attachmentManager,
                       @ComponentImport CommentManager commentManager,
                       @ComponentImport JiraAuthenticationContext authenticationContext,
                       @ComponentImport JsonEntityPropertyManager jsonEntityPropertyManager,
                       IssueManager issueManager, OptionsManager optionsManager,
                       ProjectManager projectManager, CustomFieldManager customFieldManager,
                       IssueIndexingService issueIndexingService, FieldUtils fieldUtils,
                       ConfigService configService, AttachmentLinkService attachmentLinkService,
                       CommentLinkService commentLinkService, ErrorService errorService) {
        super(eventPublisher, eventTypeManager, attachmentManager, commentManager, authenticationContext,
                configService, attachmentLinkService, jsonEntityPropertyManager, commentLinkService, errorService);
        this.issueManager = issueManager;
        this.optionsManager = optionsManager;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
        this.issueIndexingService = issueIndexingService;
        this.fieldUtils = fieldUtils;
    }

    /**
     * Reads each pair's source value through one IssueFieldUtils bound to the issue, user and
     * change log, and routes it to the SyncParameters setter chosen by the destination id. The
     * reader used depends on the destination: string, user, object, long, timestamp or
     * attachments. `changeLog` is null when called from `syncLinkedIssue`.
     */
    private SyncParameters getSyncParameters(Issue issue, ApplicationUser user, Collection<ChangeItemBean> changeLog,
                                             ConfigModel configModel, I18nHelper i18n) {
        SyncParameters syncParameters = new SyncParameters(issue, optionsManager, projectManager, customFieldManager);
        FieldUtils.IssueFieldUtils issueFieldUtils = fieldUtils.getIssueFieldUtils(issue, user, changeLog);

        for (FieldPairModel entry : configModel.getFieldPairs()) {
            String sourceFieldId = entry.getSourceKey();
            String destinationFieldId = entry.getDestinationKey();
            log.debug("Define values for pair: {} -> {}", sourceFieldId, destinationFieldId);

            // A pair naming a field that fieldUtils does not know on either side is skipped, so
            // one bad pair does not stop the rest.
            if (!fieldUtils.isExists(sourceFieldId) || !fieldUtils.isExists(destinationFieldId)) {
                continue;
            }

            switch (destinationFieldId) {
                case "summary":
                    syncParameters.setSummary(issueFieldUtils.getStringValue(sourceFieldId, i18n));
                    break;
                case "assignee":
                    syncParameters.setAssignee(issueFieldUtils.getUserValue(sourceFieldId, i18n));
                    break;
                case "reporter":
                    syncParameters.setReporter(issueFieldUtils.getUserValue(sourceFieldId, i18n));
                    break;
                case "description":
                    syncParameters.setDescription(issueFieldUtils.getStringValue(sourceFieldId, i18n));
                    break;
                case "environment":
                    syncParameters.setEnvironment(issueFieldUtils.getStringValue(sourceFieldId, i18n));
                    break;
                case "fixVersions":
                    syncParameters.setFixVersions(issueFieldUtils.getObjectValue(sourceFieldId, i18n));
                    break;
                case "versions":
                    syncParameters.setAffectVersions(issueFieldUtils.getObjectValue(sourceFieldId, i18n));
                    break;
                case "components":
                    syncParameters.setComponents(issueFieldUtils.getObjectValue(sourceFieldId, i18n));
                    break;
                case "security":
                    syncParameters.setSecurity(issueFieldUtils.getLongValue(sourceFieldId, i18n));
                    break;
                case "priority":
                    syncParameters.setPriority(issueFieldUtils.getObjectValue(sourceFieldId, i18n));
                    break;
                case "comment":
                    // A `comment` to `comment` pair only sets the flag that lets `syncFields`
                    // mirror the event's comment. Any other source is turned into a CommentParam
                    // that joins the generated comment, and a null result adds nothing.
                    if (sourceFieldId.equals("comment")) {
                        syncParameters.syncComment();
                    } else {
                        CommentParam cmnt = issueFieldUtils.getCommentForField(sourceFieldId);
                        if (cmnt != null) {
                            syncParameters.addComment(cmnt);
                        }
                    }
                    break;
                case "duedate":
                    syncParameters.setDuedate(issueFieldUtils.getTimestampValue(sourceFieldId, i18n));
                    break;
                case "attachment":
                    syncParameters.setSyncAttaches(issueFieldUtils.getAttachmentsValue(sourceFieldId, i18n));
                    break;

                default:
                    // Destination ids that match no case above and do not start with
                    // `customfield_` fall through without setting anything.
                    if (destinationFieldId.startsWith("customfield_")) {
                        syncParameters.setCustomFieldValue(sourceFieldId, destinationFieldId,
                                issueFieldUtils.getObjectValue(sourceFieldId, i18n));
                    }
                    break;
            }
        }

        return syncParameters;
    }

    /**
     * The steps run in this order: related issues, parameters, comment mirroring, attachment
     * deletions, generated comment, then per issue the field store followed by attachment copies.
     * With no related issues it returns before any of them, so nothing at all is written.
     */
    private void syncFields(Issue issue, ConfigModel configModel, Collection<ChangeItemBean> changeLog,
                            Comment comment, boolean commentEdited, ApplicationUser user, ApplicationUser syncUser,
                            I18nHelper i18n) {
        Set<Issue> relatedIssues = getRelatedIssue(issue, configModel, syncUser);
        if (relatedIssues.isEmpty()) {
            return;
        }

        log.debug("Init sync params");
        SyncParameters syncParameters = getSyncParameters(issue, user, changeLog, configModel, i18n);

        // Comment mirroring needs both a configured `comment` to `comment` pair and an event that
        // carried a comment.
        if (syncParameters.isSyncComment() && comment != null) {
            syncComments(issue, relatedIssues, comment, commentEdited, syncUser, i18n, configModel);
        }

        List<SyncAttach> syncAttaches = syncParameters.getSyncAttaches();
        // Deletions go to every related issue before any field update or copy. Only copies (below)
        // need a non-null attachment id.
        for (SyncAttach attach : syncAttaches) {
            if (attach.isDeleted()) {
                dropAttachment(attach.getAttachId(), relatedIssues);
            }
        }

        // The text is built once from the collected comment params and added to every related
        // issue together, before any field update.
        String commentString = syncParameters.getComment(i18n, user, issue.getKey());
        if (commentString != null && !commentString.isEmpty()) {
            addComment(relatedIssues, commentString, syncUser, configModel);
        }

        for (Issue relatedIssue : relatedIssues) {
            // The issue is reloaded by id so that SyncParameters edits a fresh mutable copy, not
            // the object held in the related set.
            MutableIssue updatedIssue = syncParameters.updateIssue(issueManager.getIssueObject(relatedIssue.getId()));
            updateIssue(issue, updatedIssue, configModel, syncUser);

            // Copies are made for each related issue in turn, so one source attachment with three
            // related issues yields three copies and three links, each keyed by the same source
            // attachment id.
            for (SyncAttach syncAttach : syncAttaches) {
                if (syncAttach.getAttachId() != null && !syncAttach.isDeleted()) {
                    log.debug("Prepare copying attachment");
                    Attachment attachment = attachmentManager.getAttachment(syncAttach.getAttachId());
                    Either<AttachmentError, Attachment> newAttachData = attachmentManager.copyAttachment(attachment, attachment.getAuthorObject(), relatedIssue.getKey());
                    // A failed copy is recorded and left unlinked: getOrNull gives null for the
                    // error side, so the link below is skipped.
                    if (newAttachData.isLeft()) {
                        log.warn("can't copy attachment, see errors in admin");
                        errorService.create(issue.getKey(), relatedIssue.getKey(), syncUser.getUsername(), newAttachData.left().get().getLogMessage(), configModel);
                    }

                    Attachment newAttach = newAttachData.getOrNull();
                    if (newAttach != null) {
                        log.debug("Make attachment link");
                        attachmentLinkService.makeLink(syncAttach.getAttachId(), newAttach.getId());
                        log.debug("Created link between attachments: {} <-> {}", syncAttach.getAttachId(), newAttach.getId());
                    }
                }
            }
        }
    }

    private void updateIssue(Issue source, MutableIssue updatedIssue, ConfigModel configModel, ApplicationUser syncUser) {
        // Issue indexing is switched on for this update and the caller's setting is put back at
        // the end. Because every Exception is caught, the restore also runs after a failed
        // update.
        boolean previouslyIndexing = ImportUtils.isIndexIssues();
        if (!previouslyIndexing) {
            ImportUtils.setIndexIssues(true);
        }
        log.debug("Start updating related issue {}", updatedIssue.getKey());

        try {
            log.debug("Store changes for {}", updatedIssue.getKey());
            // The update dispatches the base listener's `syncEvent` type, and the config decides
            // whether notifications are sent. A reindex follows so searches see the stored values.
            issueManager.updateIssue(syncUser, updatedIssue, EventDispatchOption.Factory.get(syncEvent.getId()), configModel.isNotificationEnable());
            issueIndexingService.reIndex(updatedIssue);
        } catch (Exception e) {
            log.warn("can't store changes for {}, see errors in admin", updatedIssue.getKey());
            errorService.create(source.getKey(), updatedIssue.getKey(), syncUser.getUsername(), e.getMessage(), configModel);
        }

        ImportUtils.setIndexIssues(previouslyIndexing);
    }

    /**
     * Asks the config for its issues as the sync user, then removes the source itself and any
     * issue whose key is in the base listener's `processingIssues`.
     */
    private Set<Issue> getRelatedIssue(Issue issue, ConfigModel configModel, ApplicationUser syncUser) {
        Set<Issue> relatedIssues = new HashSet<>();
        try {
            log.debug("Getting related issues");
            relatedIssues = configModel.getIssues(issue, syncUser);
            Iterator<Issue> iterator = relatedIssues.iterator();
            while (iterator.hasNext()) {
                Issue i = iterator.next();
                if (processingIssues.contains(i.getKey()) || issue.getId().equals(i.getId())) {
                    iterator.remove();
                }
            }
        } catch (ReceiveIssuesException e) {
            log.debug("Can't get related issues, exiting...");
            errorService.create(issue.getKey(), null, syncUser.getUsername(), e.getMessage(), configModel);
        } catch (Exception e) {
            // Other failures are recorded the same way, and no issue is synced.
            e.printStackTrace();
            errorService.create(issue.getKey(), null, syncUser.getUsername(), e.getMessage(), configModel);
            // Resetting matters here because the failure may come after `getIssues` returned, for
            // example while removing entries, and the partly filtered set must not be used.
            relatedIssues = new HashSet<>();
        }

        return relatedIssues;
    }

    @Override
    void syncLinkedIssue(Issue source, Issue destination, ApplicationUser user) {
        log.debug("Run sync for {}", source.getKey());
        List<ConfigModel> configs = configService.getConfigModels(source);
        I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);

        for (ConfigModel config : configs) {
            if (!config.isLinkEvent()) {
                continue;
            }

            log.debug("Check config {}", config.getName());
            ApplicationUser syncUser;
            String syncUserName = config.getSyncUser();
            // A missing name or the literal `current` means the acting user writes the changes.
            // Any other name is looked up, and an unknown name gives null.
            if (syncUserName == null || "current".equals(syncUserName)) {
                syncUser = user;
            } else {
                syncUser = UserUtils.getUser(syncUserName);
            }

            // An unresolved sync user is recorded with the configured name appended to the
            // message, and only this config is skipped.
            if (syncUser == null) {
                log.debug("can't define sync user, skipping config");
                errorService.create(source.getKey(), null, null, i18n.getText("fsync.vm.text.user_not_found") + syncUserName, config);
                continue;
            }

            Set<Issue> relatedIssue = getRelatedIssue(source, config, syncUser);
            if (!relatedIssue.contains(destination)) {
                continue;
            }

            // Values are read as the acting user, while the store below runs as the sync user.
            SyncParameters syncParameters = getSyncParameters(source, user, null, config, i18n);
            MutableIssue updatedIssue = syncParameters.updateIssue(issueManager.getIssueObject(destination.getId()));

            updateIssue(source, updatedIssue, config, syncUser);
        }
    }

    @Override
    void run(Issue issue, IssueEvent issueEvent, Collection<ChangeItemBean> changeLog, ApplicationUser user, boolean isCommentEdited) {
        log.debug("Run sync for {}", issue.getKey());
        List<ConfigModel> configs = configService.getConfigModels(issue);
        I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);

        for (ConfigModel config : configs) {
            // With the check on, the list is either a deny list or an allow list. For example,
            // with the list {1, 2} and event type 3, the allow mode skips the config. With the
            // same list and event type 1, the ignore mode skips it. With the check off, every
            // event type passes.
            if (config.isCheckEventList()) {
                Set<Long> eventList = config.getEventList();
                if (config.isIgnoreEventList()) {
                    if (eventList.contains(issueEvent.getEventTypeId())) {
                        continue;
                    }
                } else {
                    if (!eventList.contains(issueEvent.getEventTypeId())) {
                        continue;
                    }
                }
            }

            log.debug("Check config {}", config.getName());
            ApplicationUser syncUser;
            String syncUserName = config.getSyncUser();
            if (syncUserName == null || "current".equals(syncUserName)) {
                syncUser = user;
            } else {
                syncUser = UserUtils.getUser(syncUserName);
            }

            // An unresolved sync user only skips this config. The error text gets the configured
            // name appended.
            if (syncUser == null) {
                log.debug("can't define sync user, skipping config");
                errorService.create(issue.getKey(), null, null, i18n.getText("fsync.vm.text.user_not_found") + syncUserName, config);
                continue;
            }

            // Both users are passed on: `user` reads source values and builds comment text, and
            // `syncUser` finds related issues and stores changes.
            syncFields(issue, config, changeLog, issueEvent.getComment(), isCommentEdited, user, syncUser, i18n);
        }
    }
}
