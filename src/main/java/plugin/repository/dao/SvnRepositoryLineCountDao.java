package plugin.repository.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.FunctionStepFeatureWiseDataCountModel;
import plugin.repository.model.RevisionIdFileIdModel;

/**
 * Reads and writes per-file line counts of stored revisions, and counts function steps per feature
 * for a list of repositories.
 */
public interface SvnRepositoryLineCountDao {
	
	List<FunctionStepFeatureWiseDataCountModel> getFeatureWiseFunctionStepCount(Integer serviceId, Integer projectId, Integer scopeType,
			List<Integer> repoIds);
	
	void updateFileLineCount(List<FileLineCountModel> fileLineCounts);
	
	Map<String, List<RevisionIdFileIdModel>> getRivisionIdsForLineCount(Integer repoId, String key);
	
	void initFileLineCount(Set<Long> revisionIdSet);
	
	
}
