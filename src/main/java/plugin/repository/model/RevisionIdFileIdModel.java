package plugin.repository.model;

/**
 * This is the model of a commit file waiting for its line counts
 */
public class RevisionIdFileIdModel {

	private Integer commitFileId;
	private String commitFileName;

	public Integer getCommitFileId() {
		return commitFileId;
	}

	public void setCommitFileId(Integer commitFileId) {
		this.commitFileId = commitFileId;
	}

	public String getCommitFileName() {
		return commitFileName;
	}

	public void setCommitFileName(String commitFileName) {
		this.commitFileName = commitFileName;
	}
}
