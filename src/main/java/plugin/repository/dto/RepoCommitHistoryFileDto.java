/*
 * Carries one changed file of a repository commit: the revision and the one before it, the file's
 * name and paths, a numeric change type with a display form, the bug it belongs to, line counts,
 * the old and new contents, a format flag and a request id. Every field is a wrapper or String, so
 * anything never set reads back as null, and the setters store values without checks.
 * SvnRepoCommitHistoryService.getRepositoryCommitFileContents returns this type.
 */
package plugin.repository.dto;

/**
 * This dto contain repository commit data
 */
public class RepoCommitHistoryFileDto {
	/**
	 * Named Id with a capital I, but the accessors are still getId and setId, so bean tools see
	 * the property as id.
	 */
	private Integer Id;
	private Long repositoryRevision;
	/**
	 * Held as its own Long beside repositoryRevision; nothing in this class relates the two values
	 * or checks their order.
	 */
	private Long previousRepoRevision;
	private String fileName;
    private String fileFullpath;
    private String path;
	/**
	 * changeType keeps the numeric code and displayChangeType a text form; they are set
	 * separately, so a caller that changes one must set the other itself.
	 */
	private Integer changeType;
	private String displayChangeType;
	private Integer bugId;
	/**
	 * A String kept apart from the three Integer counts; this class never derives either form from
	 * the other.
	 */
	private String lineCountDetailed;
	private Integer lineCountInserted;
	private Integer lineCountDeleted;
	private Integer lineCountUpdated;
	/**
	 * Both contents fields hold whole file bodies, and toString prints them, so its output grows
	 * with the size of the old and new files.
	 */
	private String oldFileContents;
	private String newFileContents;
	private String validFileFormatFlg;
	private String requestId;
	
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

	public String getFileFullpath() {
		return fileFullpath;
	}

	public void setFileFullpath(String fileFullpath) {
		this.fileFullpath = fileFullpath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getValidFileFormatFlg() {
		return validFileFormatFlg;
	}

	public void setValidFileFormatFlg(String validFileFormatFlg) {
		this.validFileFormatFlg = validFileFormatFlg;
	}

	public Long getRepositoryRevision() {
		return repositoryRevision;
	}

	public void setRepositoryRevision(Long repositoryRevision) {
		this.repositoryRevision = repositoryRevision;
	}

	public Long getPreviousRepoRevision() {
		return previousRepoRevision;
	}

	public void setPreviousRepoRevision(Long previousRepoRevision) {
		this.previousRepoRevision = previousRepoRevision;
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

	public String getLineCountDetailed() {
		return lineCountDetailed;
	}

	public void setLineCountDetailed(String lineCountDetailed) {
		this.lineCountDetailed = lineCountDetailed;
	}


	public Integer getId() {
		return Id;
	}

	public void setId(Integer id) {
		// Because the field is capitalised, the lowercase parameter does not hide it and no this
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

	public String getDisplayChangeType() {
		return displayChangeType;
	}

	public void setDisplayChangeType(String displayChangeType) {
		this.displayChangeType = displayChangeType;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		// Leaves out fileFullpath, path, lineCountInserted, lineCountDeleted and lineCountUpdated,
		// so those values never appear in this text.
		return "RepoCommitHistoryFileDto [Id=" + Id + ", repositoryRevision=" + repositoryRevision
				+ ", previousRepoRevision=" + previousRepoRevision + ", fileName=" + fileName + ", changeType="
				+ changeType + ", displayChangeType=" + displayChangeType + ", bugId=" + bugId + ", lineCountDetailed="
				+ lineCountDetailed + ", oldFileContents=" + oldFileContents + ", newFileContents=" + newFileContents
				+ ", validFileFormatFlg=" + validFileFormatFlg + ", requestId=" + requestId + "]";
	}

		
}
