/*
 * Groups Jira field identifiers by kind of value: text, versions, dates, numbers, single and multi
 * selects, users, groups and projects. For each kind, a DESTINATION_FOR_ list names the fields
 * allowed to receive such a value. Every DESTINATION_FOR_ list is its kind's own list plus
 * TEXT_FIELDS. The exception is DESTINATION_FOR_TEXT, which holds only TEXT_FIELDS, so text fields
 * are valid targets for every kind. The lists are ArrayLists filled by anonymous-subclass
 * initializers, and as interface fields they are implicitly public, static and final.
 */
package ru.teltenia.jira.fsync;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One list can mix full custom field type keys (the customfieldtypes: entries) with bare system
 * field ids such as summary or duedate.
 */
public interface Constants {

    Collection<String> TEXT_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:textarea");
        add("com.atlassian.jira.plugin.system.customfieldtypes:textfield");
        add("description");
        add("summary");
        add("environment");
    }};
    Collection<String> VERSIONS_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:multiversion");
        add("fixVersions");
        add("versions");
    }};
    Collection<String> DATE_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:datepicker");
        add("com.atlassian.jira.plugin.system.customfieldtypes:datetime");
        add("duedate");
    }};
    Collection<String> NUMBER_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:float");
    }};
    Collection<String> SINGLE_SELECT_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:select");
        add("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons");
    }};
    Collection<String> MULTI_SELECT_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes");
        add("com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
    }};
    Collection<String> USER_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:userpicker");
        add("reporter");
        add("assignee");
    }};

    Collection<String> USERS_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker");
    }};
    Collection<String> GROUP_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker");
    }};
    Collection<String> GROUPS_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker");
    }};
    Collection<String> PROJECT_FIELDS = new ArrayList<String>(){{
        add("com.atlassian.jira.plugin.system.customfieldtypes:project");
    }};

    /**
     * The destination lists must stay below the lists they copy. Interface fields are initialized
     * in textual order, and addAll copies contents at that moment.
     */
    Collection<String> DESTINATION_FOR_TEXT = new ArrayList<String>(){{
        addAll(TEXT_FIELDS);
    }};

    Collection<String> DESTINATION_FOR_VERSIONS = new ArrayList<String>(){{
        // Example: this list holds the 3 version entries followed by the 5 text entries, 8 in all,
        // so fixVersions and summary are both members.
        addAll(VERSIONS_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_DATE = new ArrayList<String>(){{
        addAll(DATE_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_NUMBER = new ArrayList<String>(){{
        addAll(NUMBER_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_SINGLE_SELECT = new ArrayList<String>(){{
        addAll(SINGLE_SELECT_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_MULTI_SELECT = new ArrayList<String>(){{
        addAll(MULTI_SELECT_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_USER = new ArrayList<String>(){{
        addAll(USER_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_USERS = new ArrayList<String>(){{
        addAll(USERS_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_GROUP = new ArrayList<String>(){{
        addAll(GROUP_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_GROUPS = new ArrayList<String>(){{
        addAll(GROUPS_FIELDS);
        addAll(TEXT_FIELDS);
    }};
    Collection<String> DESTINATION_FOR_PROJECT = new ArrayList<String>(){{
        addAll(PROJECT_FIELDS);
        addAll(TEXT_FIELDS);
    }};
}
