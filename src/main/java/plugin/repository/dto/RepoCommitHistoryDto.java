/*
 * Carries one commit with its repository, its linked bug id and its file entries, as a plain bean.
 */
package plugin.repository.dto;

import java.util.Date;
import java.util.List;

/**
 * This dto contains one commit of a repository with its files
 */
public class RepoCommitHistoryDto {

	private Integer repositoryId;
	/**
	 * May be null; the commit model read from the database also leaves bugId unset.
	 */
	private Integer bugId;
	/**
	 * A Long, matching the revision type of the commit model.
	 */
	private Long revision;
	private String author;
	private String message;
	private Date date;
	/**
	 * A preformatted String; nothing here computes it from the file list.
	 */
	private String fileSizeLabel;
	/**
	 * Null until set; the getter returns the stored list, not a copy.
	 */
	private List<RepoCommitHistoryFileDto> listRepoCommitFileDto;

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

	public String getFileSizeLabel() {
		return fileSizeLabel;
	}

	public void setFileSizeLabel(String fileSizeLabel) {
		this.fileSizeLabel = fileSizeLabel;
	}

	public List<RepoCommitHistoryFileDto> getListRepoCommitFileDto() {
		return listRepoCommitFileDto;
	}

	public void setListRepoCommitFileDto(List<RepoCommitHistoryFileDto> listRepoCommitFileDto) {
		this.listRepoCommitFileDto = listRepoCommitFileDto;
	}
}
