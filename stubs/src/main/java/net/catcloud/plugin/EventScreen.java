/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

/** The screen a bug tab is shown on. */
public enum EventScreen {
	PROJECT_BTS, SCOPE
}
