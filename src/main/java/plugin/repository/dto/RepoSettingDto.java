/*
 * Carries one repository setting: its ids, enable flag, type, name, path, credentials, port,
 * owner, timestamp and chosen projects. It mirrors RepositorySettingModel under different field
 * names, such as settingEnableFlag for repoSettingEnable and repoPrivateKeyString for
 * repoPrivateKey. It also adds servicekey and projectNames, which the model lacks.
 */
package plugin.repository.dto;

import java.util.Date;
import java.util.List;

import net.catcloud.plugin.Project;

/**
 * This dto contains one repository setting of a service
 */
public class RepoSettingDto {

	/**
	 * The DAO treats a null or -1 repo id as a setting that is not saved yet.
	 */
	private Integer repoId;
	private Integer serviceId;
	private String servicekey;
	/**
	 * The DAO's queries count a setting as enabled only when the stored value is 1.
	 */
	private Integer settingEnableFlag;
	private Integer repositoryType;
	private String repositoryName;
	private String repositoryPath;
	private String repoUserName;
	private String repoPassword;
	private String repoPrivateKeyString;
	private String repoPassPhrase;
	/**
	 * An Integer that can be null here, while the DAO's row mapper turns a NULL port into 0.
	 */
	private Integer portNumber;
	private Integer userId;
	/**
	 * A java.util.Date kept by reference, so later changes to the passed object show through.
	 */
	private Date settingDatetime;
	/**
	 * projectIds and selectedProjectList are separate lists. On the model side the DAO puts only
	 * ids found in its project map into the project list, so the two lists can differ in length.
	 */
	private List<Integer> projectIds;
	private List<Project> selectedProjectList;
	/**
	 * A single String kept beside the list; nothing here builds it from selectedProjectList.
	 */
	private String projectNames;

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public String getServicekey() {
		return servicekey;
	}

	public void setServicekey(String servicekey) {
		this.servicekey = servicekey;
	}

	public Integer getSettingEnableFlag() {
		return settingEnableFlag;
	}

	public void setSettingEnableFlag(Integer settingEnableFlag) {
		this.settingEnableFlag = settingEnableFlag;
	}

	public Integer getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(Integer repositoryType) {
		this.repositoryType = repositoryType;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getRepoUserName() {
		return repoUserName;
	}

	public void setRepoUserName(String repoUserName) {
		this.repoUserName = repoUserName;
	}

	public String getRepoPassword() {
		return repoPassword;
	}

	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	public String getRepoPrivateKeyString() {
		return repoPrivateKeyString;
	}

	public void setRepoPrivateKeyString(String repoPrivateKeyString) {
		this.repoPrivateKeyString = repoPrivateKeyString;
	}

	public String getRepoPassPhrase() {
		return repoPassPhrase;
	}

	public void setRepoPassPhrase(String repoPassPhrase) {
		this.repoPassPhrase = repoPassPhrase;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Date getSettingDatetime() {
		return settingDatetime;
	}

	public void setSettingDatetime(Date settingDatetime) {
		this.settingDatetime = settingDatetime;
	}

	public List<Integer> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<Integer> projectIds) {
		this.projectIds = projectIds;
	}

	public List<Project> getSelectedProjectList() {
		return selectedProjectList;
	}

	public void setSelectedProjectList(List<Project> selectedProjectList) {
		this.selectedProjectList = selectedProjectList;
	}

	public String getProjectNames() {
		return projectNames;
	}

	public void setProjectNames(String projectNames) {
		this.projectNames = projectNames;
	}
}
