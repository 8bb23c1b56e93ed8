package plugin.repository.dao;

import java.util.List;
import java.util.Map;

import net.catcloud.plugin.Project;

import plugin.repository.model.RepoProjectListModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CatPluginException;

/**
 * This interface is having the method declarations for saving and getting the
 * repository setting details
 * 
 */
public interface SvnRepositorySettingsDao {

	/**
	 * 
	 * This method is used to save the repository set up details
	 * 
	 * @param repoModel
	 *         instance of model in which save details are kept
	 * @return Integer
	 *         repository id
	 */
	public Integer saveRepositorySetting(RepositorySettingModel repoModel);

	/**
	 * 
	 * This method is used to get the repository set up details
	 * 
	 * @param serviceId
	 *         service id
	 * @return List<RepositorySettingModel>
	 *         list having model for repository set up details
	 */
	public List<RepositorySettingModel> getRepositorySettingDetail(Integer serviceId);

	/**
	 * 
	 * This method is used to update the repository set up details
	 * 
	 * @param model
	 *         instance of model in which update details are kept
	 */
	public void updateRepositorySetting(RepositorySettingModel model);

	/**
	 * 
	 * This method is used to get the repository synchronization error details
	 * which occurred while pulling data from repositories
	 * 
	 * @param repoId
	 *         repository id
	 * @return List<RepoSynchErrorModel>
	 *         list having model for repository synchronization errors
	 */
	public List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer repoId);

	/**
	 * 
	 * This method is used to save the repository synchronization error details
	 * which occurred while pulling data from repositories
	 * 
	 * @param model
	 *         RepoSynchErrorModel instance of model in which error details are
	 *         kept
	 */
	public void insertRepositorySyncErros(RepoSynchErrorModel model);

	/**
	 * 
	 * This method is used to clear the repository synchronization error details
	 * which occurred while pulling data from repositories
	 * 
	 * @param repoId
	 *         repository id
	 */
	void clearRepositorySyncErros(Integer repoId);

	/**
	 * 
	 * This method is used to sets the last sync date of repository synchronization
	 * 
	 * @param repoId
	 *         repository id
	 */
	public void updateSyncDate(Integer repoId);

	/**
	 * 
	 * This method is used to lock the repository.
	 * 
	 * @param repoId
	 *         repository id
	 * @throws CatPluginException
	 */
	public void lockRepo(Integer repoId) throws CatPluginException;

	/**
	 * 
	 * This method is used to get the repository settings details by repository id
	 * and service id
	 * 
	 * @param repoId
	 *         repository id
	 * @param serviceId
	 *         service id
	 * @return RepositorySettingModel
	 *         model for repository set up details
	 */
	public RepositorySettingModel getRepositorySettingDetailByRepoId(Integer repoId, Integer serviceId);

	/**
	 * 
	 * This method is used to save the project ids selected for the repository
	 * 
	 * @param repoId
	 *         repository id
	 * @param selectedProjectIds
	 *         selected project ids
	 */
	public void saveRepositorySettingProjectIds(Integer repoId, List<Integer> selectedProjectIds);

	/**
	 * 
	 * This method is used to delete the project ids of the repository
	 * 
	 * @param repoId
	 *         repository id
	 */
	public void deleteProjectIdsFromPluginRepository(Integer repoId);

	/**
	 * 
	 * This method is used to get the project ids of the selected repository
	 * 
	 * @param repoId
	 *         repository id
	 * @param serviceId
	 *         service id
	 * @return List<Integer>
	 *         list having the project ids of particular repository
	 */
	public List<Integer> getSelectedProjectIdsByRepoId(Integer repoId, Integer serviceId);

	/**
	 * 
	 * This method is used to get the repositories details for particular service id
	 * 
	 * @param serviceId
	 *         service id
	 * @param projectMap
	 *         projects by project id
	 * @return List<RepositorySettingModel>
	 *         list having model for repository set up details
	 */
	public List<RepositorySettingModel> getRepositorySettingDetailByServiceId(Integer serviceId, Map<Integer, Project> projectMap);

	/**
	 * 
	 * This method is used to delete the settings of the repository for the
	 * service id.
	 * 
	 * @param serviceId
	 *         service id
	 * @param repoId
	 *         repository id
	 */
	public void deleteRepositorySettings(Integer serviceId, Integer repoId);

	/**
	 * 
	 * This method is used to count the repositories of the service that are enabled
	 * for the project
	 * 
	 * @param serviceId
	 *         service id
	 * @param projectId
	 *         project id
	 * @return Integer
	 *         number of enabled repository settings
	 */

	public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId);

	/**
	 * 
	 * This method is used to get the projects list where repository is selected
	 * 
	 * @param repoId
	 *         repository id
	 * @param serviceId
	 *         service id
	 * @return List<RepoProjectListModel>
	 *         list having model of repository set up details, To display the
	 *         projects list
	 */
	public List<RepoProjectListModel> getProjectsListOfRepository(Integer repoId, Integer serviceId);
	
	/**
	 * 
	 * This method is used to get the projects having too many repositories
	 * other than the repository being edited
	 * 
	 * @param projectIds
	 *         list of project ids
	 * @param serviceId
	 * 			service id
	 * @param projectMap
	 * 			projects by project id
	 * @param repoId
	 * 			id of the repository being edited, -1 for a new one
	 * @return List<Project>
	 * 		Project list
	 */
	public List<Project> getProjectIdsWhoseRepositoryCountGreaterThanFive(List<Integer> projectIds, Integer serviceId, Map<Integer, Project> projectMap, Integer repoId);

	/**
	 * 
	 * This method is used to check weather the give repository Name already exist 
	 * for the same service id
	 * 
	 * @param serviceId
	 *         service id
	 * @param repoId
	 *         repository id
	 * @param repoName
	 *            repository Name         
	 * @return boolean
	 *            isRepoName Already Exist
	 */

	public boolean isSvnNameAlreadyExist(Integer serviceId, Integer repoId, String repoName);

	/**
	 * 
	 * This method is used to get the plugin enable status for the given project ids
	 * 
	 * @param serviceId
	 *         service id
	 * @param projectIds
	 *         list of project ids
	 * @return Integer
	 * 		   plugin enable status for the given project ids
	 */
	Integer getPluginEnableForProject(Integer serviceId, List<Integer> projectIds);


}
