// Stand-in for UPM's PluginLicenseManager: the calling plugin's licence, if any.
package com.atlassian.upm.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
