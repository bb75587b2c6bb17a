// Stand-in for SAL's LoginUriProvider: the login page that returns to a given URI.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
