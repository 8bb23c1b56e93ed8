/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin.async;

/** Carries what a background task of the plug-in needs from the call that started it. */
public class AsyncContext {
	private final ClassLoader pluginClassLoader;

	public AsyncContext(ClassLoader pluginClassLoader) {
		this.pluginClassLoader = pluginClassLoader;
	}

	/** Called first in the background thread: it then sees the plug-in's resources. */
	public void initializeAsync() {
		Thread.currentThread().setContextClassLoader(pluginClassLoader);
	}
}
