/*
 * Reads and writes the line counts of repository commit files through Spring JDBC templates built
 * on one injected data source. getFeatureWiseFunctionStepCount nests three layers of generated
 * SQL. getSqlForFunctionStepMain sums file line counts per bug, getSqlForFunctionStep groups those
 * sums by project, process and feature, and the outer query keeps one project.
 * getRivisionIdsForLineCount finds files whose counts are still null and groups them by revision,
 * while updateFileLineCount and initFileLineCount write counts back. setDataSource must run before
 * any query method, because the templates stay null until then.
 */
package plugin.repository.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.FunctionStepFeatureWiseDataCountModel;
import plugin.repository.model.RevisionIdFileIdModel;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * Dao implementation class for the line counts of commit files
 *
 */
@Repository
public class SvnRepositoryLineCountDaoImpl implements SvnRepositoryLineCountDao {

	/**
	 * Every query here goes through this template, because the SQL uses :name parameters and
	 * expands collections such as repoIds into IN lists.
	 */
	private NamedParameterJdbcTemplate namedJdbcTemplate;
	private JdbcTemplate jdbcTemplate;

	/**
	 * Spring injects the data source qualified as dataSourceCust, and both templates are built on
	 * that same source.
	 */
	@Autowired
	@Qualifier(value="dataSourceCust")
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * total_count is selected as SQL null, and getInt turns null into 0, so totalCount is always 0
	 * in the returned models. A feature_id of -1 marks bugs without a feature value. A process_id
	 * of -1 marks the all-scope rows.
	 */
	@Override
	public List<FunctionStepFeatureWiseDataCountModel> getFeatureWiseFunctionStepCount(Integer serviceId,
			Integer projectId, Integer scopeType, List<Integer> repoIds) {

		StringBuilder sql = new StringBuilder(100);
		sql.append("select t1.project_id, t1.process_id, t1.feature_id as feature_id, null as total_count, ");
		sql.append("t1.insert_count, t1.update_count, t1.delete_count ");
		sql.append("FROM (");
		sql.append(getSqlForFunctionStep(scopeType));
		sql.append(") t1 ");
		sql.append(" where t1.project_id = :projectId");

		MapSqlParameterSource parameterSource = new MapSqlParameterSource("projectId", projectId);
		parameterSource.addValue("serviceId", serviceId);
		parameterSource.addValue("repoIds", repoIds);
		try {
			return this.namedJdbcTemplate.query(sql.toString(), parameterSource, (rs, rowNum) -> {
				FunctionStepFeatureWiseDataCountModel mstFunctionStepDataCountModel = new FunctionStepFeatureWiseDataCountModel();
				mstFunctionStepDataCountModel.setProjectId(rs.getInt("project_id"));
				mstFunctionStepDataCountModel.setProcessId(rs.getInt("process_id"));
				mstFunctionStepDataCountModel.setFeatureId(rs.getInt("feature_id"));
				mstFunctionStepDataCountModel.setInsertCount(rs.getInt("insert_count"));
				mstFunctionStepDataCountModel.setDeleteCount(rs.getInt("delete_count"));
				mstFunctionStepDataCountModel.setUpdateCount(rs.getInt("update_count"));
				mstFunctionStepDataCountModel.setTotalCount(rs.getInt("total_count"));
				return mstFunctionStepDataCountModel;
			});
		} catch (EmptyResultDataAccessException e) {
			return new ArrayList<>();
		}
	}

	/**
	 * In all-scope, only one grouped block is built, with process_id -1. Any other scope groups
	 * per real process and appends the all-scope block with union all. For example, a bug in
	 * process 3 with feature 12 and 10 inserted lines yields both (project, 3, 12, 10) and
	 * (project, -1, 12, 10).
	 */
	private String getSqlForFunctionStep(int scopeType) {
		StringBuilder sql = new StringBuilder(100);
		sql.append(" select t1.project_id,t1.process_id,t1.feature_id,t1.insert_count ,t1.update_count, t1.delete_count ");
		sql.append(" from (");
		// The sums merge bug rows that share a key. Two bugs of feature 12 with 10 and 5 inserts
		// give one row with 15.
		if (scopeType == RepositoryPluginConstant.PROJECT_SCOPE_TYPE_ALL_SCOPE) {
			sql.append(" select t1.project_id,t1.process_id,t1.feature_id,sum(insert_count) insert_count,sum(update_count) update_count, sum(delete_count) delete_count from ");
			sql.append("(" + getSqlForFunctionStepMain(scopeType) + ") t1 ");
			sql.append(" group by t1.project_id,t1.process_id,t1.feature_id ");
		} else {
			sql.append(" select t1.project_id,t1.process_id,t1.feature_id,sum(insert_count) insert_count,sum(update_count) update_count, sum(delete_count) delete_count from ");
			sql.append("(" + getSqlForFunctionStepMain(scopeType) + ") t1 ");
			sql.append(" group by t1.project_id,t1.process_id,t1.feature_id ");
			// also add the all-scope counts, which have process_id -1
			sql.append(" union all ");
			sql.append(" select t2.project_id,t2.process_id,t2.feature_id,sum(insert_count) insert_count,sum(update_count) update_count, sum(delete_count) delete_count from ");
			sql.append("(" + getSqlForFunctionStepMain(RepositoryPluginConstant.PROJECT_SCOPE_TYPE_ALL_SCOPE) + ") t2 ");
			sql.append(" group by t2.project_id,t2.process_id,t2.feature_id ");

		}
		// This alias t1 wraps the union, and the caller wraps the whole string again as t1. Each
		// alias is scoped to its own nesting level.
		sql.append(" )t1 ");

		return sql.toString();
	}

	/**
	 * Two parts are joined with union all. The first covers project bugs, whose plugin_tran_bug
	 * rows carry the project id. The second covers service bugs, stored with project_id 0 and tied
	 * to the project through tran_service_bug_related_project. Each part sums the insert, delete
	 * and update counts over all files of all revisions linked to a bug.
	 */
	private String getSqlForFunctionStepMain(int scopeType) {
		StringBuilder sql = new StringBuilder(100);

		sql.append("select tb.project_id,");
		// A constant -1 in all-scope makes the later grouping merge every process of the project
		// into one row per feature.
		if (scopeType == RepositoryPluginConstant.PROJECT_SCOPE_TYPE_ALL_SCOPE) {
			sql.append("-1 process_id,");
		} else {
			sql.append("tb.process_id,");
		}
		// ifnull gives -1 when the left join finds no field value that refers to a feature
		// metadata value.
		sql.append("ifnull(tbf1.extra_value, -1) feature_id,");
		sql.append("mfsc.insert_count, mfsc.update_count , mfsc.delete_count  ");
		// The correlated subquery orders all plugin_tran_bug rows of the same repository and
		// revision by project_id, then bug_id, and keeps only the first. A revision linked to bugs
		// 5 and 9 is therefore summed only for bug 5. Because project 0 sorts first, a revision
		// shared with a service bug counts only for that service bug. The '-' separator keeps
		// pairs distinct, so project 1 bug 23 gives "1-23", unlike project 12 bug 3 with "12-3".
		sql.append(" FROM (SELECT ptb.project_id, ptb.bug_id, 1 as bug_type, sum(ptrf.line_count_insert) as insert_count, "
				+ " sum(ptrf.line_count_delete) as delete_count, sum(ptrf.line_count_update) as update_count "
				+ " FROM plugin_tran_bug ptb JOIN plugin_tran_repository_revision ptrr ON(ptb.repo_revision_id = ptrr.id) "
				+ " JOIN plugin_tran_repository_file ptrf on (ptrf.revision_id = ptrr.id) ");

		// count each revision only for the first bug related to it
		sql.append(" where ptb.repo_id IN (:repoIds) and ptb.project_id =:projectId "
				+ " and concat(ptb.project_id, '-',ptb.bug_id) =  "
				+ " (select concat(ptb2.project_id, '-',ptb2.bug_id) "
				+ " from plugin_tran_bug ptb2 "
				+ " where ptb2.repo_id = ptb.repo_id and ptb2.repo_revision_id = ptb.repo_revision_id "
				+ " order by ptb2.repo_id,ptb2.project_id,ptb2.bug_id,ptb2.repo_revision_id limit 1) "
				+ " group by ptb.project_id, ptb.bug_id) mfsc");
		// The inner join drops bugs marked deleted and plugin bug rows with no matching tran_bug.
		sql.append(" join tran_bug tb on (tb.bug_id = mfsc.bug_id and tb.delete_flg = 0 ) ");
		// Bugs whose process is deleted or absent are dropped even in all-scope, where the process
		// id is then replaced by -1.
		sql.append(" join mst_process mp on (mp.process_id = tb.process_id and mp.delete_flg = 0 ) ");

		// feature field value, only where it refers to a feature metadata value
		sql.append(" left join (select tbf1.extra_value, tbf1.bug_id from tran_bug_field tbf1 ");
		// Only field values whose id is a value of this service's 'feature' metadata survive, so
		// other values of field id 8 fall back to -1.
		sql.append(" join (select m2.id from mst_metadata m1 join mst_metadata_value m2 on (m2.metadata_id=m1.id) where m1.service_id=:serviceId and m1.name_code = 'feature' ) feature on (feature.id = tbf1.extra_value)");
		sql.append(" where tbf1.service_id = :serviceId and tbf1.project_id = :projectId "
				+ "and tbf1.field_id = 8) tbf1");
		sql.append(" on (tbf1.bug_id = tb.bug_id)  ");
		sql.append(" where mfsc.project_id = :projectId and mfsc.bug_type = 1 ");
		sql.append(" union all ");
		// This second part starts the service-bug rows, whose process comes from the link to the
		// project rather than from the bug.
		sql.append("select tsbrp.project_id,");
		if (scopeType == RepositoryPluginConstant.PROJECT_SCOPE_TYPE_ALL_SCOPE) {
			sql.append("-1 process_id,");
		} else {
			sql.append("tsbrp.process_id,");
		}
		sql.append("ifnull(tbf1.extra_value, -1) feature_id,");
		sql.append("mfsc.insert_count, mfsc.update_count , mfsc.delete_count  ");
		sql.append(" FROM (SELECT ptb.project_id, ptb.bug_id, 0 as bug_type, sum(ptrf.line_count_insert) as insert_count, "
				+ " sum(ptrf.line_count_delete) as delete_count, sum(ptrf.line_count_update) as update_count "
				+ " FROM plugin_tran_bug ptb "
				+ " JOIN plugin_tran_repository_revision ptrr ON(ptb.repo_revision_id = ptrr.id) "
				+ " JOIN plugin_tran_repository_file ptrf on (ptrf.revision_id = ptrr.id) ");

		// count each revision only for the first bug related to it
		sql.append(" where ptb.repo_id IN (:repoIds) and ptb.project_id = 0 "
				+ " and concat(ptb.project_id, '-',ptb.bug_id) =  "
				+ " (select concat(ptb2.project_id, '-',ptb2.bug_id) "
				+ " from plugin_tran_bug ptb2 "
				+ " where ptb2.repo_id = ptb.repo_id and ptb2.repo_revision_id = ptb.repo_revision_id "
				+ " order by ptb2.repo_id,ptb2.project_id,ptb2.bug_id,ptb2.repo_revision_id limit 1) "
				+ " group by ptb.project_id, ptb.bug_id) mfsc");
		sql.append(" join tran_service_bug tb on (tb.bug_id = mfsc.bug_id and tb.delete_flg = 0 ) ");
		// This join keeps only service bugs linked to the requested project within the requested
		// service. A bug linked to the project under several processes yields one row per link.
		sql.append(" join tran_service_bug_related_project tsbrp on (tsbrp.bug_id = mfsc.bug_id and tsbrp.service_id = :serviceId and tsbrp.project_id = :projectId) ");

		// Only each-scope checks the linked process against mst_process. In other scopes, service
		// bugs are kept whatever their process state.
		if (scopeType == RepositoryPluginConstant.PROJECT_SCOPE_TYPE_EACH_SCOPE) {
			sql.append(" join mst_process mp on (mp.process_id = tsbrp.process_id and mp.delete_flg = 0 ) ");
		}

		// feature field value, only where it refers to a feature metadata value
		sql.append(" left join (select tbf1.extra_value, tbf1.bug_id from tran_service_bug_field tbf1 ");
		sql.append(" join (select m2.id from mst_metadata m1 join mst_metadata_value m2 on (m2.metadata_id=m1.id) where m1.service_id=:serviceId and m1.name_code = 'feature' ) feature on (feature.id = tbf1.extra_value)");
		// Service bug fields are read with project_id 0, matching how service bugs are stored.
		sql.append(" where tbf1.service_id = :serviceId and tbf1.project_id = 0 "
				+ "and tbf1.field_id = 8) tbf1");
		sql.append(" on (tbf1.bug_id = tb.bug_id)  ");
		sql.append(" where mfsc.project_id = 0 and mfsc.bug_type = 0 ");


		return sql.toString();
	}

	/**
	 * Returns files of the repository whose insert count is still null and whose revision message,
	 * compared as binary and so case-sensitive, holds the key followed by digits. The key is
	 * concatenated into the rlike pattern, so it is read as regular-expression text. The limit
	 * counts file rows, so a revision's file list can be cut short at the limit.
	 */
	@Override
	public Map<String, List<RevisionIdFileIdModel>> getRivisionIdsForLineCount(Integer repoId, String key) {
		// files without line counts whose revision message holds the key followed by a number
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ptb.project_id, ptb.bug_id, ptrr.ext_revision , ptrr.id as revision_id, ptrf.id as commit_file_id, ptrf.ext_file_name as file_name"
				+ " FROM plugin_tran_bug ptb "
				+ " JOIN plugin_tran_repository_revision ptrr ON(ptb.repo_revision_id = ptrr.id) "
				+ " JOIN plugin_tran_repository_file ptrf on (ptrf.revision_id = ptrr.id) "
				+ " where ptb.repo_id = :repoId and ptrf.line_count_insert is null and CAST(ptrr.message  AS BINARY) rlike concat(:key,'([0-9]+)') "
						+ "limit :limit");
		MapSqlParameterSource parameterSource = new MapSqlParameterSource("repoId", repoId).addValue("limit", RepositoryPluginConstant.FILL_LINE_COUNT_LIMIT)
				.addValue("key", key);
		try {
			return this.namedJdbcTemplate.query(sql.toString(), parameterSource, new ResultSetExtractor<Map<String, List<RevisionIdFileIdModel>>>() {
				@Override
				public Map<String, List<RevisionIdFileIdModel>> extractData(ResultSet rs) throws SQLException, DataAccessException {
					Map<String, List<RevisionIdFileIdModel>> mapRevisions = new HashMap<>();
					while (rs.next()) {
						List<RevisionIdFileIdModel> listRevisionIdFileIdModel = new ArrayList<>();
						RevisionIdFileIdModel revisionIdFileIdModel = new RevisionIdFileIdModel();
						Long revisionId = rs.getLong("revision_id");
						Long extRevisionId = rs.getLong("ext_revision");
						Integer commitFileId = rs.getInt("commit_file_id");
						String fileName = rs.getString("file_name");
						// This local key shadows the key parameter. It is the map key, for example
						// "42-1057" for revision id 42 with external revision 1057.
						String key = revisionId+"-"+extRevisionId;
						revisionIdFileIdModel.setCommitFileId(commitFileId);
						revisionIdFileIdModel.setCommitFileName(fileName);
						// The first file for a key creates and stores a new list, and later files
						// of the same revision are appended to that stored list.
						if(mapRevisions.get(key) != null) {
							listRevisionIdFileIdModel = mapRevisions.get(key);
							listRevisionIdFileIdModel.add(revisionIdFileIdModel);
						} else {
							listRevisionIdFileIdModel.add(revisionIdFileIdModel);
							mapRevisions.put(key, listRevisionIdFileIdModel);
						}
					}
					return mapRevisions;
				}
			});
		} catch (EmptyResultDataAccessException e) {
			return new HashMap<>();
		}
	}

	/**
	 * Runs one batched update in list order, one statement per model, each keyed by the commit
	 * file id.
	 */
	@Override
	public void updateFileLineCount(List<FileLineCountModel> listFileLineCountModel) {
		final String sql = "UPDATE plugin_tran_repository_file set line_count_insert = :lineCountInsert, "
				+ "line_count_delete = :lineCountDelete,  line_count_update = :lineCountUpdate where id = :fileId";
		SqlParameterSource[] batchArgs = new SqlParameterSource[listFileLineCountModel.size()];
		int i = 0;
		for (FileLineCountModel fileLineCountModel : listFileLineCountModel) {
			MapSqlParameterSource parameterSource = new MapSqlParameterSource();
			parameterSource.addValue("fileId", fileLineCountModel.getCommitFileId());
			parameterSource.addValue("lineCountInsert", fileLineCountModel.getInsertLineCount());
			parameterSource.addValue("lineCountUpdate", fileLineCountModel.getUpdateLineCount());
			parameterSource.addValue("lineCountDelete", fileLineCountModel.getDeleteLineCount());
			batchArgs[i] = parameterSource;
			i++;
		}
		// updating the line counts of each commit file
		this.namedJdbcTemplate.batchUpdate(sql, batchArgs);
	}

	/**
	 * Sets all three counts to 0 for every file of the given revisions, so
	 * getRivisionIdsForLineCount, which selects null insert counts, stops returning them. An empty
	 * set returns before any SQL runs.
	 */
	@Override
	public void initFileLineCount(Set<Long> listRevId) {
		if(listRevId.isEmpty())
			return;

		final String sql = "UPDATE plugin_tran_repository_file set line_count_insert = 0, "
				+ "line_count_delete = 0,  line_count_update = 0 where revision_id in (:revId)";
		MapSqlParameterSource paramMap = new MapSqlParameterSource("revId", listRevId);
		this.namedJdbcTemplate.update(sql, paramMap);
	}

}
