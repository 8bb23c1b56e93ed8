/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin.async;

import net.catcloud.plugin.PluginContext;

public class AsyncContextFactory {
	public AsyncContext create(PluginContext context) {
		return new AsyncContext(Thread.currentThread().getContextClassLoader());
	}
}
