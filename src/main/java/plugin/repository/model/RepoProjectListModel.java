package plugin.repository.model;

/**
 * This is the model of a project selected for a repository
 */
public class RepoProjectListModel {

	private Integer projectId;

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
}
