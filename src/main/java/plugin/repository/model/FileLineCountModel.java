/*
 * Holds the inserted, updated and deleted line counts for one committed file, keyed by project,
 * bug, revision and commit file id. SvnRepoLineCountServiceImpl.fillLineCountInDB starts an empty
 * list of these, hands it to getCommitLogByRevisionId for each revision, and writes it through
 * updateFileLineCount only when it is not empty.
 */
package plugin.repository.model;

/**
 * This is repository file line count model
 *
 */
public class FileLineCountModel {

	private Integer projectId;
	private Integer bugId;
	/**
	 * A Long, unlike the Integer ids around it, matching the revision ids that fillLineCountInDB
	 * parses with Long.parseLong.
	 */
	private Long revisionId;
	private Integer commitFileId;
	private String commitFileName;
	private Integer insertLineCount;
	private Integer updateLineCount;
	private Integer deleteLineCount;
	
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

	public Long getRevisionId() {
		return revisionId;
	}
	public void setRevisionId(Long revisionId) {
		this.revisionId = revisionId;
	}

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

	public Integer getInsertLineCount() {
		return insertLineCount;
	}
	public void setInsertLineCount(Integer insertLineCount) {
		this.insertLineCount = insertLineCount;
	}

	public Integer getUpdateLineCount() {
		return updateLineCount;
	}
	public void setUpdateLineCount(Integer updateLineCount) {
		this.updateLineCount = updateLineCount;
	}

	public Integer getDeleteLineCount() {
		return deleteLineCount;
	}
	public void setDeleteLineCount(Integer deleteLineCount) {
		this.deleteLineCount = deleteLineCount;
	}
	
	
	
}
