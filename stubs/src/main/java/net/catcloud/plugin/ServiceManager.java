/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import org.springframework.jdbc.core.JdbcTemplate;

/** Reads a service from the host's table mst_service. */
public class ServiceManager {
	private final JdbcTemplate jdbc;

	public ServiceManager(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}

	public Service getService(int serviceId) {
		return jdbc.queryForObject("SELECT old_type FROM mst_service WHERE service_id = ?",
				(rs, i) -> new Service(rs.getBoolean(1)), serviceId);
	}
}
