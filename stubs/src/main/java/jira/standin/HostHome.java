// Stand-in for Jira's JiraHome: a temporary home directory of the host.
package jira.standin;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Uses a new temporary folder instead of Jira's home.
 */
public class HostHome implements JiraHome {
    private final File home;

    HostHome() throws IOException {
        home = Files.createTempDirectory("standin-home").toFile();
    }

    @Override
    public File getImportDirectory() {
        return new File(home, "import");
    }

    void delete() {
        FileUtils.deleteQuietly(home);
    }
}
