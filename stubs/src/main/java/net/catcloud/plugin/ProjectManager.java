/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/** Reads the projects of a service from the host's table mst_project. */
public class ProjectManager {
	private final JdbcTemplate jdbc;

	public ProjectManager(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}

	public List<Project> getProjects(int serviceId) {
		return jdbc.query("SELECT project_id, project_key, project_name FROM mst_project WHERE service_id = ?"
				+ " ORDER BY project_id", (rs, i) -> new HostProject(rs.getInt(1), rs.getString(2), rs.getString(3)),
				serviceId);
	}

	public static class HostProject implements Project {
		private final int projectId;
		private final String projectKey;
		private final String projectName;

		public HostProject(int projectId, String projectKey, String projectName) {
			this.projectId = projectId;
			this.projectKey = projectKey;
			this.projectName = projectName;
		}

		public int getProjectId() {
			return projectId;
		}

		public String getProjectKey() {
			return projectKey;
		}

		public String getProjectName() {
			return projectName;
		}
	}
}
