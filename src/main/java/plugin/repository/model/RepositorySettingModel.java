/*
 * Holds one stored repository setting as the DAO reads and writes it, plus the projects linked to
 * it. The DAO's row mapper fills every field except the two selected-project lists. Only the
 * service-wide read fills those lists; other reads leave them null.
 */
package plugin.repository.model;

import java.util.Date;
import java.util.List;

import net.catcloud.plugin.Project;

/**
 * This is repository setting model
 */
public class RepositorySettingModel {

	private Integer repositoryId;
	private Integer serviceId;
	private Integer repoType;
	/**
	 * The DAO's queries count a setting as enabled only when this is 1.
	 */
	private Integer repoSettingEnable;
	/**
	 * isSvnNameAlreadyExist checks this name for uniqueness within a service.
	 */
	private String repositoryName;
	private String repositoryPath;
	private String repoUserName;
	private String repoPassword;
	private String repoPrivateKey;
	private String repoPassPhrase;
	/**
	 * Read through getInt, so a NULL port_number arrives as 0, not null; userId below is read the
	 * same way.
	 */
	private Integer portNumber;
	private Integer userId;
	/**
	 * Written from this field on insert and update, and set from setting_update_date by the mapper
	 * on read.
	 */
	private Date settingUpdateDate;
	/**
	 * The getter returns the live list that getRepositorySettingDetailByServiceId appends to. It
	 * holds every linked id, while selectedProjectList holds only the ids found in that call's
	 * project map, so the two can differ in length.
	 */
	private List<Integer> selectedProjectIds;
	private List<Project> selectedProjectList;

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getRepoType() {
		return repoType;
	}

	public void setRepoType(Integer repoType) {
		this.repoType = repoType;
	}

	public Integer getRepoSettingEnable() {
		return repoSettingEnable;
	}

	public void setRepoSettingEnable(Integer repoSettingEnable) {
		this.repoSettingEnable = repoSettingEnable;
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

	public String getRepoPrivateKey() {
		return repoPrivateKey;
	}

	public void setRepoPrivateKey(String repoPrivateKey) {
		this.repoPrivateKey = repoPrivateKey;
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

	public Date getSettingUpdateDate() {
		return settingUpdateDate;
	}

	public void setSettingUpdateDate(Date settingUpdateDate) {
		this.settingUpdateDate = settingUpdateDate;
	}

	public List<Integer> getSelectedProjectIds() {
		return selectedProjectIds;
	}

	public void setSelectedProjectIds(List<Integer> selectedProjectIds) {
		this.selectedProjectIds = selectedProjectIds;
	}

	public List<Project> getSelectedProjectList() {
		return selectedProjectList;
	}

	public void setSelectedProjectList(List<Project> selectedProjectList) {
		this.selectedProjectList = selectedProjectList;
	}
}
