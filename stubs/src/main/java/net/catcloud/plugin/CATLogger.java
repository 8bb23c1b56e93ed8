/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CATLogger {
	private final Logger logger = LoggerFactory.getLogger("plugin");

	public Logger getLogger() {
		return logger;
	}
}
