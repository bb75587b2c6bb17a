// Stand-in for the plugin licence manager: the stand-in host holds no licence for any plugin.
package jira.standin;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public class NoLicense implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
