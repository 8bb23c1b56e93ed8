/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import java.util.Locale;

public interface ServiceSettingPlugin {
	ServiceSettingMenu getServiceSettingMenu(Locale locale);
}
