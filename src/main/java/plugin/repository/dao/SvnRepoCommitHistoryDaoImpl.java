/*
 * Stores and queries the plugin's record of repository commits: revisions, the files each touched,
 * and links between revisions and bugs found by matching commit messages. Revisions are inserted
 * one at a time to capture their generated ids, which are written into the file models so that the
 * later file batch insert can reference them. fetchCommitRecordsForPluginTranBug finds bug links
 * and insertPluginTranBugBatch writes them, both using the same model type. A projectId of 0
 * selects service bugs instead of project bugs throughout. Deletes work per repository, and file
 * rows are found through their revisions, so file rows must be removed before revisions.
 */
package plugin.repository.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoPluginTranBugModel;
import plugin.repository.rowMapper.RepoCommitHistoryExtractor;
import plugin.repository.rowMapper.RepoCommitHistoryFileExtractor;
import plugin.repository.util.RepositoryPluginConstant;

@Repository
public class SvnRepoCommitHistoryDaoImpl implements SvnRepoCommitHistoryDao {

    /** The named jdbc template. */
    private NamedParameterJdbcTemplate namedJdbcTemplate;
    /**
     * Used for the positional-parameter batch inserts; namedJdbcTemplate serves every other
     * statement.
     */
    private JdbcTemplate jdbcTemplate;
	 /** The Constant QUERY_LATEST_REVISION_ID. */
    private static final String QUERY_LATEST_REVISION_ID = "SELECT (ext_revision)+1 as ext_revision FROM plugin_tran_repository_revision WHERE repo_id=:repoId ORDER BY CAST(ext_revision as SIGNED) DESC limit 1";

	/**
	 * Both templates wrap the same "dataSourceCust" DataSource, so batches and named queries reach
	 * the same database.
	 */
	@Autowired
	@Qualifier("dataSourceCust")
    public void setDataSource(DataSource dataSource) {
			this.jdbcTemplate = new JdbcTemplate(dataSource);
			this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

	/**
	 * Returns the next revision to fetch rather than the last one stored: the query adds 1 to the
	 * highest ext_revision, and the CAST to SIGNED makes the ordering numeric, so with stored
	 * revisions 9 and 10 it returns 11. A repository with no rows raises
	 * EmptyResultDataAccessException, which is mapped to 0.
	 */
	@Override
	public Long getLastRevisionIdFromDB(final Integer repoId) {

        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("repoId", repoId);

        try {
            return namedJdbcTemplate.queryForObject(QUERY_LATEST_REVISION_ID, paramMap, Long.class);
        } catch (EmptyResultDataAccessException ex) {
            return 0l;
        }
	}

    @Override
    public void insertRepositoryCommitHistory(List<RepoCommitHistoryModel> listcommitHistoryModel) {

        // Rows are inserted one by one rather than batched, because each insert's generated key is
        // needed for that revision's files.
        for (RepoCommitHistoryModel repoCommitHistoryModel : listcommitHistoryModel) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            String sql = "INSERT INTO plugin_tran_repository_revision (repo_id, ext_revision, author, date ,message) VALUES (:repoId, :revisionId, :author, :date, :message)";
            MapSqlParameterSource paramMap = new MapSqlParameterSource();
            paramMap.addValue("repoId", repoCommitHistoryModel.getRepositoryId());
            paramMap.addValue("revisionId", repoCommitHistoryModel.getRevision());
            paramMap.addValue("author", repoCommitHistoryModel.getAuthor());
            paramMap.addValue("date", repoCommitHistoryModel.getDate());
            paramMap.addValue("message", repoCommitHistoryModel.getMessage());
            namedJdbcTemplate.update(sql, paramMap, keyHolder);

            List<RepoCommitHistoryFileModel> listcommitHistoryFileModel = repoCommitHistoryModel
                    .getListCommitHistoryFileModel();
            for (RepoCommitHistoryFileModel commitHistoryFilemodel : listcommitHistoryFileModel) {
                // Copies the generated revision id into each file model of this revision, and
                // insertRepositoryCommitHistoryFile later binds that value as revision_id, so
                // those file models must pass through this method first.
                commitHistoryFilemodel.setRepoRevision(keyHolder.getKey().longValue());
            }
        }
    }

    /**
     * Splits the list into chunks of REPO_COMMIT_RECORD_LIMIT rows and sends each chunk as one
     * JDBC batch; a list of twice the limit plus one goes out as three batches, the last holding
     * one row. The return value is the input size, not the driver's update counts, and an empty
     * list returns 0 without touching the database.
     */
    @Override
    public int insertPluginTranBugBatch(final List<RepoPluginTranBugModel> listRepoPluginTranBugModel){
        if(listRepoPluginTranBugModel.size()==0){
            return 0;
        }
            int batchSize = RepositoryPluginConstant.REPO_COMMIT_RECORD_LIMIT;
            final String insertSql="INSERT into plugin_tran_bug (repo_id, project_id, bug_id,repo_revision_id) values(?, ?, ?, ?)";
            int toIndex=0;
             for (int j = 0; j < listRepoPluginTranBugModel.size(); j += batchSize) {
                    toIndex=j + batchSize;
                    if(toIndex>listRepoPluginTranBugModel.size()){
                        toIndex=listRepoPluginTranBugModel.size();
                    }
                  // subList is a view over the caller's list, so that list must not be
                  // structurally changed while the batches run; final lets the anonymous setter
                  // read it.
                  final List<RepoPluginTranBugModel> batchList = listRepoPluginTranBugModel.subList(j, toIndex);
                  if(batchList.size()==0){
                  	break;
                  }
                  jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {

                                      public void setValues(PreparedStatement ps, int i) throws SQLException {
                                          RepoPluginTranBugModel repoPluginTranBugModel = batchList.get(i);
                                          ps.setInt(1, repoPluginTranBugModel.getRepoId());
                                          ps.setInt(2, repoPluginTranBugModel.getProjectId());
                                          ps.setInt(3, repoPluginTranBugModel.getBugId());
                                          ps.setInt(4, repoPluginTranBugModel.getRepoRevisionId());
                                      }

                                      public int getBatchSize() {

                                          return batchList.size();
                                      }
                                  });
                          }

         return listRepoPluginTranBugModel.size();
    }

    /**
     * Finds revisions whose message names a bug but which are not yet linked to it, giving rows
     * ready for insertPluginTranBugBatch; the id column is the internal revision id, not
     * ext_revision. projectId 0 selects tran_service_bug and any other value selects tran_bug;
     * projectId must not be null, since equals is called on it.
     */
    @Override
    public List<RepoPluginTranBugModel> fetchCommitRecordsForPluginTranBug(Integer repoId, String key, Integer serviceId, Integer projectId, Integer bugId) {
        final String tableName = (projectId.equals(0)?"tran_service_bug":"tran_bug");

        // Derived table t3 holds, per bug, the highest revision id already linked in
        // plugin_tran_bug, and the WHERE keeps only newer revisions or bugs with no link, so
        // repeated runs add only new links. The message must contain the key, then the alias bug
        // id, then end of text or a non-digit: with key "#" and alias 12, "fix #12" and "#12,"
        // match but "#123" does not. The BINARY cast makes the match byte-wise and case-sensitive.
        String qryInsertplugTranBug="select r.repo_id, tb.project_id, tb.bug_id, r.id "
        +" from plugin_mst_repository_settings rs "
        +" join plugin_tran_repository_revision r  FORCE INDEX(idx_bug) on (rs.repo_id = r.repo_id) "
        +" join "+tableName+" tb  on (tb.service_id = rs.service_id and tb.project_id =:projectId) "
        +" left join (SELECT tb1.bug_id, max(tb1.repo_revision_id) revId  FROM   plugin_tran_bug tb1   WHERE  tb1.repo_id = :repoId   AND tb1.project_id = :projectId  ";
        // The bugId filter is applied twice, here inside t3 before its GROUP BY and again on the
        // outer query below, so the string has to be extended in this order.
        if (bugId != null) {
            qryInsertplugTranBug +=" AND tb1.bug_id = :bugId  ";
        }
        // the key is bound as a parameter and used as the regex prefix of the alias bug id
        qryInsertplugTranBug +=" group by  tb1.bug_id ) t3 on (t3.bug_id = tb.bug_id ) "
        +" where ( t3.revid is null or r.id > t3.revid) and  CAST(r.message  AS BINARY) rlike concat( :key,tb.alias_bug_id,'($|[^0-9])' )"
        +" and rs.service_id = :serviceId  and rs.repo_id =:repoId ";

        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("projectId", projectId);
        paramMap.addValue("serviceId", serviceId);
        paramMap.addValue("repoId", repoId);
        paramMap.addValue("key", key);
        if (bugId != null) {
            qryInsertplugTranBug += " and  tb.bug_id = :bugId";
            paramMap.addValue("bugId", bugId);
        }

        try {
            // The extractor starts from an empty ArrayList, so a query that matches nothing yields
            // an empty list.
            return namedJdbcTemplate.query(qryInsertplugTranBug, paramMap,
                    new ResultSetExtractor<List<RepoPluginTranBugModel>>() {
                        @Override
                        public List<RepoPluginTranBugModel> extractData(ResultSet rs)
                                throws SQLException, DataAccessException {
                            List<RepoPluginTranBugModel> listRepoPluginTranBugModel = new ArrayList<RepoPluginTranBugModel>();
                            while (rs.next()) {
                                RepoPluginTranBugModel repoPluginTranBugModel = new RepoPluginTranBugModel();
                                repoPluginTranBugModel.setRepoId(rs.getInt("repo_id"));
                                repoPluginTranBugModel.setProjectId(rs.getInt("project_id"));
                                repoPluginTranBugModel.setBugId(rs.getInt("bug_id"));
                                repoPluginTranBugModel.setRepoRevisionId(rs.getInt("id"));
                                listRepoPluginTranBugModel.add(repoPluginTranBugModel);
                            }

                            return listRepoPluginTranBugModel;
                        }
                    });
          } catch (EmptyResultDataAccessException e) {
             return null;
        }
    }

   /**
    * Sends all file rows as a single batch with no chunking; each row's revision_id comes from
    * getRepoRevision, which insertRepositoryCommitHistory sets. An empty list returns before any
    * statement is built.
    */
   @Override
    public void insertRepositoryCommitHistoryFile(final List<RepoCommitHistoryFileModel> listCommitHistoryModel) {
        if(listCommitHistoryModel.size()==0){
            return;
        }
        String insertSql= "INSERT INTO plugin_tran_repository_file (revision_id, ext_file_name, change_type, line_count_insert, line_count_delete, line_count_update) "
        + " VALUES (?, ?, ?, ?, ?, ?)";
        jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
      
                      public void setValues(PreparedStatement ps, int i) throws SQLException {
                          RepoCommitHistoryFileModel commitHistoryModel = listCommitHistoryModel.get(i);
                          ps.setLong(1, commitHistoryModel.getRepoRevision());
                          ps.setString(2, commitHistoryModel.getFileName());
                          ps.setInt(3, commitHistoryModel.getChangeType());
                          // The line counts are bound with setObject rather than setInt, so each
                          // value goes to the driver as the object the model holds.
                          ps.setObject(4, commitHistoryModel.getLineCountInserted());
                          ps.setObject(5, commitHistoryModel.getLineCountDeleted());
                          ps.setObject(6, commitHistoryModel.getLineCountUpdated());
      
                      }
      
                      public int getBatchSize() {
                          return listCommitHistoryModel.size();
                      }
                  });
    }

    /**
     * Lists the commits linked to one bug through plugin_tran_bug, newest first by date; projectId
     * 0 reads service bugs, as in fetchCommitRecordsForPluginTranBug. Every filter sits in the ON
     * clause of inner joins, where it restricts rows just as a WHERE would, and a null bugId
     * compares as unknown, so no row matches.
     */
    @Override
    public List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer serviceId, Integer projectId,
            Integer bugId) {

        final String tableName = (projectId.equals(0)?"tran_service_bug":"tran_bug");

        String queryCommitRecord="SELECT p.repo_id, p.ext_revision, p.author, p.message, p.date"
        +" FROM plugin_tran_bug tb1 "
        +" JOIN plugin_tran_repository_revision p ON(tb1.repo_revision_id = p.id) "
        +" JOIN "+tableName+" tb on (tb.bug_id = tb1.bug_id and tb.service_id =:serviceId and tb.project_id = tb1.project_id) "
        +" and tb.bug_id = :bugId"
        +" AND p.repo_id = :repoId and tb.project_id =:projectId order by p.date DESC";

        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("bugId", bugId);
        paramMap.addValue("repoId", repoId);
        paramMap.addValue("serviceId", serviceId);
        paramMap.addValue("projectId", projectId);
        try {
            return namedJdbcTemplate.query(queryCommitRecord, paramMap, new RepoCommitHistoryExtractor());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }

    }
	
    /**
     * Looks files up by external revision number plus repository, joining through
     * plugin_tran_repository_revision to match the file row's revision_id to that revision's
     * internal id; the newest file rows come first.
     */
    private static final String QUERY_GET_COMMIT_FILE = "SELECT t1.id, t1.revision_id, t1.ext_file_name, t1.change_type "
    		+ " FROM plugin_tran_repository_file t1  join plugin_tran_repository_revision t2 on(t2.id = t1.revision_id)" 
    		+ " WHERE t2.ext_revision= :revisionId and t2.repo_id =:repoId " 
			+ " ORDER BY id DESC ";
    
    @Override
    public List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(Integer repoId, Long revision) {

        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("revisionId", revision);
        paramMap.addValue("repoId", repoId);


        try {
            return namedJdbcTemplate.query(QUERY_GET_COMMIT_FILE, paramMap, new RepoCommitHistoryFileExtractor());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * Removes every bug link of the repository, whatever its project.
     */
    @Override
    public void deletePluginTranBug(Integer repositoryId) {
        String qryDeleteCommitHistory = "DELETE FROM plugin_tran_bug WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId",
                repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }
    /**
     * Acts only for project bugs (projectId not 0). The left joins leave tb null when the bug is
     * missing or flagged deleted, and leave mp null when its process is missing or deleted or when
     * tb is null, so links to bugs without a live bug and live process are dropped. Together with
     * the service variant, exactly one of the two acts for any non-null projectId.
     */
    @Override
    public void deleteMismatchPluginTranBugProjectBugs(Integer repositoryId,Integer projectId){
        if(projectId.equals(0)){
        	return;
        }
        String qryDeleteCommitHistory = "DELETE t1 FROM plugin_tran_bug t1 "
        +" left join tran_bug tb on (tb.bug_id = t1.bug_id and tb.delete_flg = 0)"
        +" left join mst_process mp on (tb.process_id = mp.process_id and mp.delete_flg = 0)"
        +" WHERE t1.repo_id = :repositoryId and t1.project_id = :projectId and (tb.bug_id is null or mp.process_id is null) ";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId",repositoryId)
        .addValue("projectId", projectId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    /**
     * Service-bug counterpart, active only when projectId is 0: deletes the repository's project-0
     * links whose bug has no undeleted row in tran_service_bug.
     */
    @Override
    public void deleteMismatchPluginTranBugServiceBugs(Integer repositoryId,Integer projectId){
    	if(!projectId.equals(0)){
        	return;
        }
        String qryDeleteCommitHistory = "DELETE t1 FROM plugin_tran_bug t1 "
        +" left join tran_service_bug tb on (tb.bug_id = t1.bug_id and tb.delete_flg = 0)"
        +" WHERE t1.repo_id = :repositoryId and t1.project_id = 0 and (tb.bug_id is null) ";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId",repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    /**
     * Deletes the repository's revisions; run deleteRepositoryCommitHistoryFile first, because it
     * finds file rows by joining to these revisions and would match nothing once they are gone.
     */
    @Override
    public void deleteRepositoryCommitHistory(Integer repositoryId) {
        String qryDeleteCommitHistory = "DELETE FROM plugin_tran_repository_revision WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId",
                repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    @Override
    public void deleteRepositoryCommitHistoryFile(Integer repositoryId) {

        // File rows are matched to the repository through their revision's repo_id, with a
        // multi-table DELETE that removes only the t1 rows.
        String qryDeleteCommitHistoryFile = "DELETE t1 FROM plugin_tran_repository_file t1 JOIN plugin_tran_repository_revision t2 ON(t2.id = t1.revision_id) WHERE t2.repo_id = :repositoryId ";

        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId",
                repositoryId);

        namedJdbcTemplate.update(qryDeleteCommitHistoryFile, params);

    }

}
