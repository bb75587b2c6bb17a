/*
 * Reads field values of a Jira issue for syncing. getIssueFieldUtils wraps one issue, acting user
 * and change log in an IssueFieldUtils. That helper resolves a field id to a raw value, caches it,
 * and converts it through ParamUtils to a string, user, number, timestamp or list of SyncAttach
 * entries. It also builds a CommentParam describing a field's change from the change log. isExists
 * checks whether a field id names an existing field.
 */
package ru.teltenia.jira.fsync.utils;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.Constants;
import ru.teltenia.jira.fsync.utils.params.CommentParam;
import ru.teltenia.jira.fsync.utils.params.ParamUtils;

@Component
public class FieldUtils implements Constants {

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final AttachmentManager attachmentManager;
    private final OptionsManager optionsManager;
    private final ProjectManager projectManager;

    @Autowired
    public FieldUtils(
            @ComponentImport final FieldManager fieldManager,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport OptionsManager optionsManager,
            @ComponentImport ProjectManager projectManager
    ) {
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.attachmentManager = attachmentManager;
        this.optionsManager = optionsManager;
        this.projectManager = projectManager;
    }

    /**
     * Each call builds a new helper with its own empty cache, so cached values never cross issues
     * or change logs.
     */
    public IssueFieldUtils getIssueFieldUtils(final Issue issue, final ApplicationUser user, final Collection<ChangeItemBean> changeLog) {
        return new IssueFieldUtils(issue, user, changeLog);
    }

    /**
     * Inner class so it can use the outer component's managers; one instance serves one issue,
     * user and change log.
     */
    public class IssueFieldUtils {

        private final Issue issue;
        private final ApplicationUser user;
        private final Collection<ChangeItemBean> changeLog;
        private final ParamUtils paramUtils;
        /**
         * Per-field cache filled by getObjectValue; it stores nulls too, so a field that resolved
         * to null is not looked up again.
         */
        private final Map<String, Object> values;

        IssueFieldUtils(final Issue issue, final ApplicationUser user, final Collection<ChangeItemBean> changeLog) {
            this.issue = issue;
            this.user = user;
            this.changeLog = changeLog;
            this.values = new HashMap<>();
            this.paramUtils = new ParamUtils(issue, optionsManager, projectManager, customFieldManager);
        }

        /**
         * Looks in the cache first, then reads custom fields through the custom field manager,
         * then a fixed set of built-in fields. The i18n helper only formats attachment texts, and
         * since the result is cached, those texts use the helper from the first call for that
         * field.
         */
        public Object getObjectValue(final String field, final I18nHelper i18n) {
            if (values.containsKey(field)) {
                return values.get(field);
            }

            // Custom field values return before the cache write, so they are read from the issue
            // on every call.
            if (fieldManager.isCustomFieldId(field)) {
                return issue.getCustomFieldValue(customFieldManager.getCustomFieldObject(field));
            }

            // Any other id outside the switch keeps this null, and that null is cached.
            Object value = null;
            switch (field) {
                case "summary":
                    value = issue.getSummary();
                    break;
                case "assignee":
                    value = issue.getAssigneeId();
                    break;
                case "reporter":
                    value = issue.getReporterId();
                    break;
                case "description":
                    value = issue.getDescription();
                    break;
                case "environment":
                    value = issue.getEnvironment();
                    break;
                case "fixVersions":
                    value = issue.getFixVersions();
                    break;
                case "versions":
                    value = issue.getAffectedVersions();
                    break;
                case "components":
                    value = issue.getComponents();
                    break;
                case "security":
                    value = issue.getSecurityLevelId();
                    break;
                case "priority":
                    value = issue.getPriority();
                    break;
                case "duedate":
                    value = issue.getDueDate();
                    break;
                case "attachment":
                    // With no change log the attachment value stays null; with one it becomes a
                    // list, possibly empty, built from the items whose field is Attachment.
                    if (changeLog != null) {
                        List<SyncAttach> syncAttaches = new ArrayList<>();
                        for (final ChangeItemBean changeItem : changeLog) {
                            SyncAttach syncAttach = new SyncAttach();
                            String fieldName = changeItem.getField();
                            if (fieldName.equals("Attachment")) {
                                // A new value means an attachment was added: it is parsed as the
                                // attachment id. The text names the attachment's author key, its
                                // file name and the issue key, so the message template needs three
                                // %s slots in that order.
                                if (changeItem.getTo() != null) {
                                    Long attachId = Long.parseLong(changeItem.getTo());
                                    Attachment attachment = attachmentManager.getAttachment(attachId);
                                    syncAttach.setAttachId(attachId);
                                    syncAttach.setStringValue(String.format(
                                            i18n.getText("fsync.vm.text.add_attach_comment"),
                                            attachment.getAuthorKey(),
                                            attachment.getFilename(),
                                            issue.getKey()
                                    ));
                                } else if (changeItem.getFrom() != null) {
                                    // An old value alone means a removal. The attachment is not
                                    // looked up; the text uses the acting user's name and the old
                                    // display string, and the entry is flagged deleted.
                                    syncAttach.setStringValue(String.format(
                                            i18n.getText("fsync.vm.text.remove_attach_comment"),
                                            user.getUsername(),
                                            changeItem.getFromString(),
                                            issue.getKey()
                                    ));
                                    syncAttach.setAttachId(Long.parseLong(changeItem.getFrom()));
                                    syncAttach.setDeleted(true);
                                }
                                syncAttaches.add(syncAttach);
                            }
                        }
                        value = syncAttaches;
                    }
                    break;
            }
            values.put(field, value);
            return value;
        }

        /**
         * Returns null when the field id is unknown, there is no change log, or no change item
         * matches; otherwise the first matching item wins.
         */
        public CommentParam getCommentForField(final String sourceField) {
            final Field field = fieldManager.getField(sourceField);
            if (field == null) {
                return null;
            }
            final String fieldName = field.getName();
            final String changeLogFieldName;
            // Change items are matched by field name: custom fields by their display name,
            // attachment by the literal Attachment, others by their id. For example
            // customfield_10010 named Team matches items whose field is Team.
            if (sourceField.startsWith("customfield_")) {
                changeLogFieldName = fieldName;
            } else if (sourceField.equals("attachment")) {
                changeLogFieldName = "Attachment";
            } else {
                changeLogFieldName = sourceField;
            }

            if (changeLog != null) {
                for (final ChangeItemBean changeItem : changeLog) {
                    if (changeLogFieldName.equals(changeItem.getField())) {
                        // An added file gives its file name as the new value and a removed one
                        // gives its old display string as the old value; the flag is true only
                        // here. An item with neither value is skipped and the search goes on.
                        if (sourceField.equals("attachment")) {
                            if (changeItem.getTo() != null) {
                                Long attachId = Long.parseLong(changeItem.getTo());
                                Attachment attachment = attachmentManager.getAttachment(attachId);
                                return new CommentParam(fieldName, null, attachment.getFilename(), true);
                            } else if (changeItem.getFrom() != null) {
                                return new CommentParam(fieldName, changeItem.getFromString(), null, true);
                            }
                        } else {
                            return new CommentParam(
                                    fieldName,
                                    changeItem.getFromString(),
                                    changeItem.getToString(),
                                    false
                            );
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The typed getters run the cached raw value through the matching ParamUtils conversion,
         * so they share getObjectValue's cache and its rules.
         */
        public String getStringValue(final String field, final I18nHelper i18n) {
            return paramUtils.getStringFromObject(getObjectValue(field, i18n));
        }

        public ApplicationUser getUserValue(final String field, final I18nHelper i18n) {
            return paramUtils.getUserFromObject(getObjectValue(field, i18n));
        }

        public Long getLongValue(final String field, final I18nHelper i18n) {
            return paramUtils.getLongFromObject(getObjectValue(field, i18n));
        }

        public Timestamp getTimestampValue(final String field, final I18nHelper i18n) {
            return paramUtils.getTimestampFromObject(getObjectValue(field, i18n));
        }

        /**
         * A non-list value, such as null when the change log was null, gives null, while a list
         * with no attachment changes gives an empty list.
         */
        public List<SyncAttach> getAttachmentsValue(final String field, final I18nHelper i18n) {
            Object value = getObjectValue(field, i18n);
            if (value instanceof List) {
                List<SyncAttach> out = new ArrayList<>();
                for (final Object o : (List) value) {
                    if (o instanceof SyncAttach) {
                        out.add((SyncAttach) o);
                    }
                }
                return out;
            }
            return null;
        }

    }

    /**
     * Null gives false, ids starting with customfield_ are looked up as custom fields, and other
     * ids through the field manager.
     */
    public boolean isExists(final String field) {
        if (field == null) {
            return false;
        }

        if (field.startsWith("customfield_")) {
            return customFieldManager.getCustomFieldObject(field) != null;
        }

        return fieldManager.getField(field) != null;
    }

}
