/*
 * Holds one repository sync error for display, with English and Japanese messages, a separate
 * errorMsg, and both a raw and a formatted update date.
 */
package plugin.repository.dto;

import java.util.Date;

/**
 * This dto contains a repository synchronization error
 */
public class RepoSynchErrorDto {

	/**
	 * All fields are null until set.
	 */
	private Integer repoId;
	private Integer errorId;
	/**
	 * Separate from the two language fields; nothing here fills it from them.
	 */
	private String errorMsg;
	private String errorMsgEn;
	private String errorMsgJa;
	private Date updateDate;
	/**
	 * Kept as text next to updateDate; nothing here keeps the two in step.
	 */
	private String formattedUpadteDate;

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

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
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

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getFormattedUpadteDate() {
		return formattedUpadteDate;
	}

	public void setFormattedUpadteDate(String formattedUpadteDate) {
		this.formattedUpadteDate = formattedUpadteDate;
	}
}
