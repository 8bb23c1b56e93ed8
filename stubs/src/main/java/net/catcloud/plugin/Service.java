/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

public class Service {
	private final boolean oldType;

	public Service(boolean oldType) {
		this.oldType = oldType;
	}

	public boolean isOldType() {
		return oldType;
	}
}
