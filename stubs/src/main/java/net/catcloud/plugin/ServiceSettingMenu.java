/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

public class ServiceSettingMenu {
	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
