/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import java.util.Locale;

public interface BtsReferenceActivityPlugin {
	String getTabName(Locale locale);

	boolean isHiddenTab(int serviceId, int projectId, int processId);
}
