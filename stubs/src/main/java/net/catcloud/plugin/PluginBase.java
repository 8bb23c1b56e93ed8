/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

public abstract class PluginBase {
	public abstract void init(PluginContext context);

	public abstract String action(PluginContext context) throws Exception;
}
