/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

public interface Project {
	int getProjectId();

	String getProjectKey();

	String getProjectName();
}
