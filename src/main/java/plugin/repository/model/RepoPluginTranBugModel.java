/*
 * Links one repository revision to one bug within a project, as a plain bean of four Integer ids.
 */
package plugin.repository.model;

/**
 * This is the model of a link between a commit and a bug
 */
public class RepoPluginTranBugModel {

	private Integer repoId;
	private Integer projectId;
	private Integer bugId;
	/**
	 * An Integer, while the commit models hold their revision as a Long.
	 */
	private Integer repoRevisionId;

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getBugId() {
		return bugId;
	}

	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}

	public Integer getRepoRevisionId() {
		return repoRevisionId;
	}

	public void setRepoRevisionId(Integer repoRevisionId) {
		this.repoRevisionId = repoRevisionId;
	}
}
