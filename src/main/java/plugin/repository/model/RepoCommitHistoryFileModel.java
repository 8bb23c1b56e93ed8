/*
 * Row form of one committed file: revision, file name, change type, bug, line counts and old and
 * new contents. RepoCommitHistoryFileExtractor fills only Id, repoRevision, fileName and
 * changeType, so on models it builds the other fields stay null.
 */
package plugin.repository.model;

/**
 * This is repository commit file model
 *
 */
public class RepoCommitHistoryFileModel {
	
	private Integer Id;
	/**
	 * Called repoRevision here but repositoryRevision in RepoCommitHistoryFileDto, and
	 * lineCountDesc below pairs by position with lineCountDetailed there; copying between the two
	 * classes has to map these names by hand.
	 */
	private Long repoRevision;
	private String fileName;
	private Integer changeType;
	private Integer bugId;
	/**
	 * A String description held next to the three Integer counts; this class keeps them separately
	 * and computes neither from the other.
	 */
	private String lineCountDesc;
	private Integer lineCountInserted;
	private Integer lineCountDeleted;
	private Integer lineCountUpdated;
	private String oldFileContents;
	private String newFileContents;
	
	
	public Integer getLineCountInserted() {
		return lineCountInserted;
	}

	public void setLineCountInserted(Integer lineCountInserted) {
		this.lineCountInserted = lineCountInserted;
	}

	public Integer getLineCountDeleted() {
		return lineCountDeleted;
	}

	public void setLineCountDeleted(Integer lineCountDeleted) {
		this.lineCountDeleted = lineCountDeleted;
	}

	public Integer getLineCountUpdated() {
		return lineCountUpdated;
	}

	public void setLineCountUpdated(Integer lineCountUpdated) {
		this.lineCountUpdated = lineCountUpdated;
	}

	public Long getRepoRevision() {
		return repoRevision;
	}

	public void setRepoRevision(Long repoRevision) {
		this.repoRevision = repoRevision;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOldFileContents() {
		return oldFileContents;
	}

	public void setOldFileContents(String oldFileContents) {
		this.oldFileContents = oldFileContents;
	}

	public String getNewFileContents() {
		return newFileContents;
	}

	public void setNewFileContents(String newFileContents) {
		this.newFileContents = newFileContents;
	}

	public String getLineCountDesc() {
		return lineCountDesc;
	}

	public void setLineCountDesc(String lineCountDesc) {
		this.lineCountDesc = lineCountDesc;
	}

	public Integer getId() {
		return Id;
	}

	public void setId(Integer id) {
		// Id has a capital I, so the lowercase parameter does not hide the field and no this
		// qualifier is needed.
		Id = id;
	}

	public Integer getChangeType() {
		return changeType;
	}

	public void setChangeType(Integer changeType) {
		this.changeType = changeType;
	}

	public Integer getBugId() {
		return bugId;
	}

	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}
	
}
