/*
 * Declares the repository settings operations: creating, reading, updating and deleting a
 * repository's settings, recording its sync date, listing integration errors, and checks to run
 * before saving, such as duplicate names or paths and which projects are assigned to repositories.
 */
package plugin.repository.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

public interface SvnRepositorySettingsService {
	
	public void createRepositorySettings(RepoSettingDto repoSettingsDto, Locale locale) throws Exception;
	
    public List<RepoSettingDto> getRepositorySetting(Integer serviceId, Integer projectId);
    
    public void updateRepositorySetting(RepoSettingDto repoSettingsDto);
    
    public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer repoId, Locale locale);
    
    public String testRepositoryWithErros(RepoSettingDto repoSettingsDto,  Locale messageLocale);
    
    /**
     * Takes only repoId, while deleteRepositorySettings below also takes serviceId.
     */
    public void deleteRepositoryHistoryAndFiles(Integer repoId);
    
    public void updateSyncDate(Integer repoId);
    
    public RepoSettingDto getRepositorySettingByRepoId(Integer repoId, Integer serviceId);
    
    public void deleteRepositorySettings(Integer serviceId, Integer repoId);
    
    public List<RepoSettingDto> getRepositorySettingByServiceId(Integer serviceId,Locale messageLocale);
    
    public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId);
    
    public String validateProjectsInMaximumFiveRepositories(List<Integer> selectedProject,Integer serviceId,Locale messageLocale, Integer repoId);
    
    /**
     * Returns a plain boolean, while the Locale-taking checks around it return a String or a Map.
     */
    public boolean validateServiceNameAlreadyExist(Integer serviceId, Integer repoId, String name);
    
    public boolean getPluginEnableForProject(Integer serviceId, List<Integer> projectIdList);
    
	/**
	 * Unlike validateServiceNameAlreadyExist, this check also takes the selected project ids and a
	 * Locale, and returns a Map from Integer to String rather than a single value.
	 */
	public Map<Integer, String> validateRepoPathAlreadyExist(Integer serviceId, Integer repoId, String path, List<Integer> selectedProjectId, Locale messageLocale);
    
}
