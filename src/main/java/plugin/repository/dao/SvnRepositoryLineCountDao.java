package plugin.repository.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.FunctionStepFeatureWiseDataCountModel;
import plugin.repository.model.RevisionIdFileIdModel;

/**
 * Reads and writes per-file line counts of stored revisions, and counts function steps per feature
 * for a list of bugs.
 */
public interface SvnRepositoryLineCountDao {
	
	List<FunctionStepFeatureWiseDataCountModel> getFeatureWiseFunctionStepCount(Integer repoId, Integer serviceId, Integer projectId,
			List<Integer> bugIds);
	
	void updateFileLineCount(List<FileLineCountModel> fileLineCounts);
	
	Map<String, List<RevisionIdFileIdModel>> getRivisionIdsForLineCount(Integer repoId, String extRevisionId);
	
	void initFileLineCount(Set<Long> revisionIdSet);
	
	
}
