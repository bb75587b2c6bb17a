// Stand-in for SAL's I18nResolver: plugin texts by key.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;

public interface I18nResolver {
    String getText(String key);

    /** The text with {0}-style arguments. */
    default String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
