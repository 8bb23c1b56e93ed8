/*
 * Holds one repository's commits and sync errors together with its name and state flags, as a
 * plain bean with a getter and setter per field.
 */
package plugin.repository.dto;

import java.util.List;

/**
 * This dto contains the commits and errors of one repository for the bug tab
 */
public class MultipleRepoCommitRecordDto {

	private Integer repositoryId;
	private String repositoryName;
	/**
	 * A boolean, while the settings model stores its enable value as an Integer; it is false until
	 * set.
	 */
	private boolean repoSettingEnableFlg;
	/**
	 * This flag and prevnetRepoAccessErrorLabel default to false; nothing here derives them from
	 * listSvnErrorMsg.
	 */
	private boolean syncError;
	private boolean prevnetRepoAccessErrorLabel;
	/**
	 * Both lists stay null until set. The getters hand back the stored list itself, so changes
	 * made through it show up in this object.
	 */
	private List<RepoCommitHistoryDto> listCommitHistoryDto;
	private List<RepoSynchErrorDto> listSvnErrorMsg;

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public boolean isRepoSettingEnableFlg() {
		return repoSettingEnableFlg;
	}

	public void setRepoSettingEnableFlg(boolean repoSettingEnableFlg) {
		this.repoSettingEnableFlg = repoSettingEnableFlg;
	}

	public boolean isSyncError() {
		return syncError;
	}

	public void setSyncError(boolean syncError) {
		this.syncError = syncError;
	}

	public boolean isPrevnetRepoAccessErrorLabel() {
		return prevnetRepoAccessErrorLabel;
	}

	public void setPrevnetRepoAccessErrorLabel(boolean prevnetRepoAccessErrorLabel) {
		this.prevnetRepoAccessErrorLabel = prevnetRepoAccessErrorLabel;
	}

	public List<RepoCommitHistoryDto> getListCommitHistoryDto() {
		return listCommitHistoryDto;
	}

	public void setListCommitHistoryDto(List<RepoCommitHistoryDto> listCommitHistoryDto) {
		this.listCommitHistoryDto = listCommitHistoryDto;
	}

	public List<RepoSynchErrorDto> getListSvnErrorMsg() {
		return listSvnErrorMsg;
	}

	public void setListSvnErrorMsg(List<RepoSynchErrorDto> listSvnErrorMsg) {
		this.listSvnErrorMsg = listSvnErrorMsg;
	}
}
