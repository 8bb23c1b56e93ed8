/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

public interface Migration {
	boolean needMigration(PluginContext context, String previousVersion);

	void doMigration(PluginContext context, String previousVersion);
}
