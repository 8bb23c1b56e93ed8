/*
 * Holds one commit read from the database, with its repository, bug id, revision, author, message,
 * date and file entries.
 */
package plugin.repository.model;

import java.util.Date;
import java.util.List;

/**
 * This is repository commit model
 */
public class RepoCommitHistoryModel {

	private Integer repositoryId;
	/**
	 * RepoCommitHistoryExtractor sets neither this field nor the file list, so both stay null
	 * after a read unless a caller fills them.
	 */
	private Integer bugId;
	/**
	 * A Long, since the extractor reads ext_revision with getLong; a NULL column becomes 0.
	 */
	private Long revision;
	private String author;
	private String message;
	/**
	 * The extractor sets this from a java.sql.Timestamp, which is a subclass of Date.
	 */
	private Date date;
	private List<RepoCommitHistoryFileModel> listCommitHistoryFileModel;

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Integer getBugId() {
		return bugId;
	}

	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<RepoCommitHistoryFileModel> getListCommitHistoryFileModel() {
		return listCommitHistoryFileModel;
	}

	public void setListCommitHistoryFileModel(List<RepoCommitHistoryFileModel> listCommitHistoryFileModel) {
		this.listCommitHistoryFileModel = listCommitHistoryFileModel;
	}
}
