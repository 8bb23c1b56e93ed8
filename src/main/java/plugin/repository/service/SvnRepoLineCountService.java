package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import net.catcloud.plugin.dto.FunctionStepFeatureWiseDataCountDto;

import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;

import plugin.repository.dto.RepoSettingDto;

public interface SvnRepoLineCountService {
	
	public List<FunctionStepFeatureWiseDataCountDto> getRepositoryFeatureWiseLineCount(Integer serviceId, Integer projectId,	Integer scopeType, Integer dataSourceType, String dataSourceName,  List<Integer> repoIds);
	
	/**
	 * Returns the number of per-file line-count entries gathered, or 0 when there is no repository
	 * or nothing pending.
	 */
	public int fillLineCountInDB(SVNRepository repository, SVNDiffClient diffClient, RepoSettingDto svnRepoSettingDto, String key, Locale messageLocale) throws Exception;

}
