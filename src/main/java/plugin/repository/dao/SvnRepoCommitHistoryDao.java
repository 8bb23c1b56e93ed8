package plugin.repository.dao;

import java.util.List;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoPluginTranBugModel;

public interface SvnRepoCommitHistoryDao {
    /**
     * Returns the revision number following the last stored revision of the
     * repository, or 0 when none is stored.
     * 
     * @param repoId
     */
    Long getLastRevisionIdFromDB(Integer repoId);

    /**
     * Method to insert commit history
     * 
     * @param listcommitHistoryModel
     */
    void insertRepositoryCommitHistory(List<RepoCommitHistoryModel> listcommitHistoryModel);

    /**
     * Method to insert commit history file info
     * 
     * @param listCommitHistoryModel
     */
    void insertRepositoryCommitHistoryFile(List<RepoCommitHistoryFileModel> listCommitHistoryModel);

    /**
     * A projectId of 0 reads service bugs; any other value reads project bugs.
     */
    List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer serviceId, Integer projectId,
            Integer bugId);

    List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(Integer repoId, Long revision);

    void deleteRepositoryCommitHistory(Integer repositoryId);

    void deleteRepositoryCommitHistoryFile(Integer repositoryId);

    void deletePluginTranBug(Integer repositoryId);

    /**
     * Returns only revisions newer than the newest one already linked to each bug.
     */
    List<RepoPluginTranBugModel> fetchCommitRecordsForPluginTranBug(Integer repoId, String key, Integer serviceId,
            Integer projectId, Integer bugId);

    /**
     * Returns the size of the given list, or 0 when it is empty, not the database row counts.
     */
    int insertPluginTranBugBatch(List<RepoPluginTranBugModel> listRepoPluginTranBugModel);

    /**
     * This does nothing when projectId is 0.
     */
    void deleteMismatchPluginTranBugProjectBugs(Integer repositoryId, Integer projectId);

    /**
     * This acts only when projectId is 0.
     */
    void deleteMismatchPluginTranBugServiceBugs(Integer repositoryId, Integer projectId);

}
