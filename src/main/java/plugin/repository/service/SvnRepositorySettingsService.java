package plugin.repository.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * Only createRepositorySettings declares a checked exception; no other operation here declares
 * one.
 */
public interface SvnRepositorySettingsService {
	
	public void createRepositorySettings(RepoSettingDto repoSettingsDto, Locale locale) throws Exception;
	
    public List<RepoSettingDto> getRepositorySetting(Integer serviceId, Integer projectId);
    
    public void updateRepositorySetting(RepoSettingDto repoSettingsDto);
    
    public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer repoId, Locale locale);
    
    /**
     * The test result comes back as a String, not as a thrown error.
     */
    public String testRepositoryWithErros(RepoSettingDto repoSettingsDto,  Locale messageLocale);
    
    /**
     * Works on a single repoId, whereas deleteRepositorySettings takes a serviceId and projectId
     * pair.
     */
    public void deleteRepositoryHistoryAndFiles(Integer repoId);
    
    public void updateSyncDate(Integer repoId);
    
    public RepoSettingDto getRepositorySettingByRepoId(Integer repoId, Integer projectId);
    
    public void deleteRepositorySettings(Integer serviceId, Integer projectId);
    
    public List<RepoSettingDto> getRepositorySettingByServiceId(Integer serviceId,Locale messageLocale);
    
    public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId);
    
    /**
     * Validation outcomes come back as a String here, a boolean in
     * validateServiceNameAlreadyExist, and a map keyed by Integer in validateRepoPathAlreadyExist.
     */
    public String validateProjectsInMaximumFiveRepositories(List<Integer> selectedProject,Integer serviceId,Locale messageLocale, Integer projectId);
    
    public boolean validateServiceNameAlreadyExist(Integer repoId, Integer serviceID, String name);
    
    public boolean getPluginEnableForProject(Integer projectId, List<Integer> listSelectedProjectId);
    
	public Map<Integer, String> validateRepoPathAlreadyExist(Integer serviceId, Integer projectId, String name, List<Integer> selectedProjectId, Locale messageLocale);
    
}
