/*
 * Holds one sync error row of a repository with its English and Japanese messages.
 */
package plugin.repository.model;

import java.util.Date;

/**
 * This is repository synchronization error model
 */
public class RepoSynchErrorModel {

	private Integer repoId;
	private Integer errorId;
	private String errorMsgEn;
	private String errorMsgJa;
	/**
	 * The DAO fills this from update_date on read, but its insert ignores it and stores NOW()
	 * instead.
	 */
	private Date errorUpdateDate;

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getErrorId() {
		return errorId;
	}

	public void setErrorId(Integer errorId) {
		this.errorId = errorId;
	}

	public String getErrorMsgEn() {
		return errorMsgEn;
	}

	public void setErrorMsgEn(String errorMsgEn) {
		this.errorMsgEn = errorMsgEn;
	}

	public String getErrorMsgJa() {
		return errorMsgJa;
	}

	public void setErrorMsgJa(String errorMsgJa) {
		this.errorMsgJa = errorMsgJa;
	}

	public Date getErrorUpdateDate() {
		return errorUpdateDate;
	}

	public void setErrorUpdateDate(Date errorUpdateDate) {
		this.errorUpdateDate = errorUpdateDate;
	}
}
