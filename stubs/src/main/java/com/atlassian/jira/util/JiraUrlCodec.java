// Stand-in for Jira's JiraUrlCodec: URL-encodes in UTF-8.
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class JiraUrlCodec {
    private JiraUrlCodec() {
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
