/*
 * Declares the SVN commit history operations: saving and reading commit lists, fetching one file's
 * contents at a revision, linking bugs, recording sync errors and pulling new data from an
 * SVNRepository. SvnRepoLineCountServiceImpl calls getCommitLogByRevisionId to gather per-file
 * line counts.
 */
package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.RevisionIdFileIdModel;

public interface SvnRepoCommitHistoryService {
	
	public void insertRepositoryCommitHistory(List<RepoCommitHistoryDto> commitHistoryList);
	
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId, Integer serviceId,	Integer projectId, Integer bugId,  Locale messageLocale);
	
	public Long getLatestRevisionIdForBug(Integer repoId);
	
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(Integer repoId, Integer serviceId, Long revisionId, Integer projectId, String filePath, Integer changeType, Locale messageLocale);
	
	public int insertPluginTranBug(Integer repoId, String key, Integer serviceId, Integer projectId, Integer bugId);
	
	public void initialIntegration(RepoSettingDto repoSetting, Locale messageLocale) throws Exception;

	public void insertRepositoryError(RepoSynchErrorDto repoSynchError);
	
	public boolean isIntegrationIsRunning(Integer repoId);
	
	/**
	 * Takes an already opened SVNRepository plus a start revision; getSvnRepository below builds
	 * one from the same settings and start revision.
	 */
	public void getUpdatedRepositoryData(SVNRepository repository, RepoSettingDto repoSetting, Integer projectId, String key, Long startRevision, Integer bugId, boolean functionStepPluginCountFlag, Locale messageLocale) throws Exception;

	public SVNRepository getSvnRepository(RepoSettingDto repoSetting, Integer projectId, Long startRevision, Locale messageLocale);

	/**
	 * Returns nothing; fillLineCountInDB passes the same listFileLineCountModel on every call and
	 * writes that list once after its loop, so results come back through this argument.
	 */
	public void getCommitLogByRevisionId(RepoSettingDto repoSetting, SVNRepository repository, SVNDiffClient diffClient, Long revisionId,
            List<RevisionIdFileIdModel> listRevisionFileId, List<FileLineCountModel> listFileLineCountModel,
            Locale messageLocale) throws Exception;

}
