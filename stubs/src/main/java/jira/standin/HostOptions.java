// Stand-in for Jira's OptionsManager: the select options of the data file's custom fields, each config with options of its own.
package jira.standin;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostOptions implements OptionsManager {
    private final Map<Long, OptionList> byConfig = new HashMap<>();

    HostOptions(DataFile data) {
        long id = 10000;
        for (DataFile.CustomField field : data.customFields) {
            for (DataFile.Scheme scheme : field.schemes) {
                OptionList options = new OptionList();
                for (String value : field.options) options.add(new HostOption(id++, value));
                byConfig.put(scheme.configId, options);
            }
        }
    }

    @Override
    public Options getOptions(FieldConfig fieldConfig) {
        OptionList options = byConfig.get(fieldConfig.getId());
        return options == null ? new OptionList() : options;
    }

    static class OptionList extends ArrayList<Option> implements Options {
    }

    static class HostOption implements Option {
        private final long id;
        private final String value;

        HostOption(long id, String value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public Long getOptionId() {
            return id;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
