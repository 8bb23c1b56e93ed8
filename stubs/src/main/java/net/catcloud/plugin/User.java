/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

/** The logged-in user of a request. */
public class User {
	private final Integer userId;

	public User(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}
}
