/*
 * Computes and stores line counts for SVN commits and reads them back per feature.
 * fillLineCountInDB asks the DAO for pending revisions, locks the repository, calls
 * initFileLineCount for their revision ids, has SvnRepoCommitHistoryService diff each external
 * revision into one shared list, and saves that list in a single call.
 * getRepositoryFeatureWiseLineCount only reads stored counts and converts them.
 */
package plugin.repository.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.dto.FunctionStepFeatureWiseDataCountDto;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepositoryLineCountDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.FunctionStepFeatureWiseDataCountModel;
import plugin.repository.model.RevisionIdFileIdModel;

@Service
@Transactional
public class SvnRepoLineCountServiceImpl implements SvnRepoLineCountService {

	@Autowired
	private SvnRepoCommitHistoryService svnRepoCommitHistoryService;
	
	@Autowired
	private SvnRepositoryLineCountDao svnRepositoryLineCountDao;
	
	@Autowired
	private CATLogger catLogger;
	
	@Autowired
	SvnRepositorySettingsDao svnRepositorySettingsDao;
	
	@Override
	public List<FunctionStepFeatureWiseDataCountDto> getRepositoryFeatureWiseLineCount(Integer serviceId, Integer projectId, Integer scopeType, Integer dataSourceType, String dataSourceName, List<Integer> repoIds) {
		Logger logger = catLogger.getLogger();
		logger.debug("[SVNPlugin] getRepositoryFeatureWiseLineCount() START : service_id="+serviceId+", project_id="+projectId);
		// dataSourceType and dataSourceName are not part of the query; the converter puts them on
		// each DTO, one DTO per model in query order.
		List<FunctionStepFeatureWiseDataCountModel> listFunctionStepFeatureWiseDataCountModel = svnRepositoryLineCountDao.getFeatureWiseFunctionStepCount(serviceId, projectId, scopeType, repoIds);
		logger.debug("[SVNPlugin] getRepositoryFeatureWiseLineCount() FINISH : service_id = "+serviceId+", project_id="+projectId);
		List<FunctionStepFeatureWiseDataCountDto> listFunctionStepFeatureWiseDataCountDto = new ArrayList<>();
		
		for(FunctionStepFeatureWiseDataCountModel functionStepFeatureWiseDataCountModel: listFunctionStepFeatureWiseDataCountModel) {
			listFunctionStepFeatureWiseDataCountDto.add(PluginRepositoryConverter.convertFunctionStepFeatureWiseDataCountModelToDto(functionStepFeatureWiseDataCountModel, dataSourceType, dataSourceName));
		}
		
		return listFunctionStepFeatureWiseDataCountDto;
	}

	@Override
	public int fillLineCountInDB(SVNRepository repository, SVNDiffClient diffClient, RepoSettingDto repoSettingDto, String key, Locale messageLocale) throws Exception {

		if(repository == null) {
			return 0;
		}		

		Map<String, List<RevisionIdFileIdModel>> mapOfRevisionId = svnRepositoryLineCountDao.getRivisionIdsForLineCount(repoSettingDto.getRepoId(), key);
		// Returning here happens before lockRepo, so the lock is taken only when some revision is
		// pending.
		if(mapOfRevisionId.size() == 0) {
			return 0;
		}
		svnRepositorySettingsDao.lockRepo(repoSettingDto.getRepoId());
		List<FileLineCountModel> listFileLineCountModel = new ArrayList<>();
		
		// A Set, so keys sharing a first part collapse: "12-340" and "12-341" add 12 once.
		Set<Long> listRevId = new HashSet<>();
		
		// keys have the form "<revisionId>-<extRevisionId>"; malformed keys are skipped
		for (String keyId : mapOfRevisionId.keySet()) { 
			Long revId = null;
			try {
				String[] ids = keyId.split("-");
				revId = Long.parseLong(ids[0]);
				
			} catch(Exception e) {
				
			}
			// Parse errors are swallowed, so a key like "abc-340" leaves revId null and is
			// dropped.
			if(revId == null) {
				continue;
			}
			listRevId.add(revId);
		}
		
		// Called once with every parsed revision id before any diffing starts.
		svnRepositoryLineCountDao.initFileLineCount(listRevId);
		for (Map.Entry<String, List<RevisionIdFileIdModel>> listFileCommitId : mapOfRevisionId.entrySet()) {
			String keyId = listFileCommitId.getKey();
			Long extRevId = null;
			try {
				String[] ids = keyId.split("-");
				// A key with no dash, such as "12", still added 12 in the first loop, but ids[1]
				// throws here, is caught and the entry is skipped, so revision 12 reaches
				// initFileLineCount without being diffed.
				extRevId = Long.parseLong(ids[1]);
				
			} catch(Exception e) {
				
			}
			if(extRevId == null) {
				continue;
			}
			// Passes the external id from the second part of the key, that entry's file list, and
			// the shared result list.
			svnRepoCommitHistoryService.getCommitLogByRevisionId(repoSettingDto, repository, diffClient, extRevId, listFileCommitId.getValue(), listFileLineCountModel, messageLocale);
			
		}
		if(!listFileLineCountModel.isEmpty()) {
			svnRepositoryLineCountDao.updateFileLineCount(listFileLineCountModel);
		}
		
		// The count is the size of the shared list, e.g. two revisions yielding three and one
		// entries return 4.
		return listFileLineCountModel.size();
	
	}

}
