// Stand-in for UPM's PluginLicense: a plugin's licence.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
