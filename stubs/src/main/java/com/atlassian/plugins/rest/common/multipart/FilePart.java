// Stand-in for the REST module's FilePart: one part of a multipart request; each getInputStream gives a fresh stream from the start.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface FilePart {
    InputStream getInputStream() throws IOException;
}
