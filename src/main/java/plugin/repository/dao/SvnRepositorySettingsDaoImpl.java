/*
 * Stores repository settings, their linked project ids and their sync error messages through
 * Spring's NamedParameterJdbcTemplate. The template is built from the injected data source and
 * must be set before any query runs. Setting lookups, updates and deletes filter on service id as
 * well as repo id, while the sync date, lock, error and link-writing calls use the repo id alone.
 * Reads share one SELECT prefix and one row mapper, and writes share one parameter builder. The
 * count and validation queries join settings to plugin_mst_repository_project to check enable
 * flags, per-project limits and name uniqueness.
 */
package plugin.repository.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.catcloud.plugin.Project;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoProjectListModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CatPluginException;

/**
 * Dao implementation class for the repository settings, their projects and their sync errors.
 */
@Repository
public class SvnRepositorySettingsDaoImpl implements SvnRepositorySettingsDao {

	/**
	 * Null until Spring calls setDataSource; every method below goes through it.
	 */
	private NamedParameterJdbcTemplate namedJdbcTemplate;

	/**
	 * Ends in a space so callers can append a WHERE clause directly. It omits sync_date, which
	 * updateSyncDate writes but nothing in this class reads.
	 */
	private static final String QUERY_SETTINGS = "SELECT repo_id, service_id, repo_type, repo_setting_enable, repo_name, "
			+ "repo_path, repo_user_name, repo_password, repo_private_key, repo_pass_phrase, port_number, user_id, "
			+ "setting_update_date FROM plugin_mst_repository_settings ";

	/**
	 * Shared by both setting reads. getInt returns 0 for a SQL NULL, so a missing port_number or
	 * user_id becomes 0, not null, while getString and getTimestamp keep null. The two
	 * selected-project lists are left null here.
	 */
	private static final RowMapper<RepositorySettingModel> SETTING_MAPPER = (rs, rowNum) -> {
		RepositorySettingModel model = new RepositorySettingModel();
		model.setRepositoryId(rs.getInt("repo_id"));
		model.setServiceId(rs.getInt("service_id"));
		model.setRepoType(rs.getInt("repo_type"));
		model.setRepoSettingEnable(rs.getInt("repo_setting_enable"));
		model.setRepositoryName(rs.getString("repo_name"));
		model.setRepositoryPath(rs.getString("repo_path"));
		model.setRepoUserName(rs.getString("repo_user_name"));
		model.setRepoPassword(rs.getString("repo_password"));
		model.setRepoPrivateKey(rs.getString("repo_private_key"));
		model.setRepoPassPhrase(rs.getString("repo_pass_phrase"));
		model.setPortNumber(rs.getInt("port_number"));
		model.setUserId(rs.getInt("user_id"));
		model.setSettingUpdateDate(rs.getTimestamp("setting_update_date"));
		return model;
	};

	@Autowired
	@Qualifier("dataSourceCust")
	public void setDataSource(DataSource dataSource) {
		// The template is built once per injection and shared by all calls; the Qualifier picks
		// the data source bean named dataSourceCust.
		this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * Used by both insert and update. The insert SQL has no :repoId, so that entry goes unused.
	 * The update uses repoId and serviceId only in its WHERE clause, so an update never changes a
	 * setting's service.
	 */
	private MapSqlParameterSource settingParams(RepositorySettingModel model) {
		return new MapSqlParameterSource("repoId", model.getRepositoryId())
				.addValue("serviceId", model.getServiceId())
				.addValue("repoType", model.getRepoType())
				.addValue("enable", model.getRepoSettingEnable())
				.addValue("name", model.getRepositoryName())
				.addValue("path", model.getRepositoryPath())
				.addValue("userName", model.getRepoUserName())
				.addValue("password", model.getRepoPassword())
				.addValue("privateKey", model.getRepoPrivateKey())
				.addValue("passPhrase", model.getRepoPassPhrase())
				.addValue("port", model.getPortNumber())
				.addValue("userId", model.getUserId())
				.addValue("updateDate", model.getSettingUpdateDate());
	}

	@Override
	public Integer saveRepositorySetting(RepositorySettingModel repoModel) {
		String sql = "INSERT INTO plugin_mst_repository_settings (service_id, repo_type, repo_setting_enable, repo_name, "
				+ "repo_path, repo_user_name, repo_password, repo_private_key, repo_pass_phrase, port_number, user_id, "
				+ "setting_update_date) VALUES (:serviceId, :repoType, :enable, :name, :path, :userName, :password, "
				+ ":privateKey, :passPhrase, :port, :userId, :updateDate)";
		// repo_id is left out of the INSERT, so the database generates it and the key holder
		// captures it.
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedJdbcTemplate.update(sql, settingParams(repoModel), keyHolder);
		// Returns the new repo_id; getKey yields a Number, narrowed to int here.
		return keyHolder.getKey().intValue();
	}

	@Override
	public List<RepositorySettingModel> getRepositorySettingDetail(Integer serviceId) {
		// Ordered by repo_id so the list order is stable between calls; an unknown service id
		// yields an empty list.
		return namedJdbcTemplate.query(QUERY_SETTINGS + "WHERE service_id = :serviceId ORDER BY repo_id",
				new MapSqlParameterSource("serviceId", serviceId), SETTING_MAPPER);
	}

	@Override
	public void updateRepositorySetting(RepositorySettingModel model) {
		String sql = "UPDATE plugin_mst_repository_settings SET repo_type = :repoType, repo_setting_enable = :enable, "
				+ "repo_name = :name, repo_path = :path, repo_user_name = :userName, repo_password = :password, "
				+ "repo_private_key = :privateKey, repo_pass_phrase = :passPhrase, port_number = :port, "
				+ "user_id = :userId, setting_update_date = :updateDate "
				+ "WHERE repo_id = :repoId AND service_id = :serviceId";
		// If no row matches both ids, nothing is updated and no error is raised.
		namedJdbcTemplate.update(sql, settingParams(model));
	}

	@Override
	public List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer repoId) {
		// Sorted by the table's id column, highest first, though id itself is not read into the
		// model; update_date is whatever NOW() gave at insert.
		String sql = "SELECT repo_id, error_id, error_msg_en, error_msg_ja, update_date "
				+ "FROM plugin_tran_repository_sync_error WHERE repo_id = :repoId ORDER BY id DESC";
		return namedJdbcTemplate.query(sql, new MapSqlParameterSource("repoId", repoId), (rs, rowNum) -> {
			RepoSynchErrorModel model = new RepoSynchErrorModel();
			model.setRepoId(rs.getInt("repo_id"));
			model.setErrorId(rs.getInt("error_id"));
			model.setErrorMsgEn(rs.getString("error_msg_en"));
			model.setErrorMsgJa(rs.getString("error_msg_ja"));
			model.setErrorUpdateDate(rs.getTimestamp("update_date"));
			return model;
		});
	}

	@Override
	public void insertRepositorySyncErros(RepoSynchErrorModel model) {
		// update_date comes from the database clock via NOW(); the model's errorUpdateDate is not
		// sent.
		String sql = "INSERT INTO plugin_tran_repository_sync_error (repo_id, error_id, error_msg_en, error_msg_ja, "
				+ "update_date) VALUES (:repoId, :errorId, :errorMsgEn, :errorMsgJa, NOW())";
		namedJdbcTemplate.update(sql, new MapSqlParameterSource("repoId", model.getRepoId())
				.addValue("errorId", model.getErrorId())
				.addValue("errorMsgEn", model.getErrorMsgEn())
				.addValue("errorMsgJa", model.getErrorMsgJa()));
	}

	@Override
	public void clearRepositorySyncErros(Integer repoId) {
		// Removes every error row of the repo; a repo with none is a no-op.
		namedJdbcTemplate.update("DELETE FROM plugin_tran_repository_sync_error WHERE repo_id = :repoId",
				new MapSqlParameterSource("repoId", repoId));
	}

	@Override
	public void updateSyncDate(Integer repoId) {
		// Uses the database clock, like the error insert.
		namedJdbcTemplate.update("UPDATE plugin_mst_repository_settings SET sync_date = NOW() WHERE repo_id = :repoId",
				new MapSqlParameterSource("repoId", repoId));
	}

	/**
	 * Takes the setting's row lock for the current transaction; fails at once when another
	 * transaction holds it.
	 */
	@Override
	public void lockRepo(Integer repoId) throws CatPluginException {
		try {
			// The result is discarded, because the query runs only to take the row lock. A repo id
			// with no row returns an empty list and takes no lock, without error. The lock lasts
			// only inside a transaction and is released at commit or rollback.
			namedJdbcTemplate.queryForList(
					"SELECT repo_id FROM plugin_mst_repository_settings WHERE repo_id = :repoId FOR UPDATE NOWAIT",
					new MapSqlParameterSource("repoId", repoId), Integer.class);
		} catch (PessimisticLockingFailureException e) {
			// Only a lock failure is turned into a CatPluginException with code 1; other data
			// access errors propagate unchanged.
			throw new CatPluginException(1, "Repository " + repoId + " is locked by a running sync", e);
		}
	}

	@Override
	public RepositorySettingModel getRepositorySettingDetailByRepoId(Integer repoId, Integer serviceId) {
		// null and -1 both mean a setting not saved yet, so no query is run.
		if (repoId == null || repoId == -1) {
			return null;
		}
		List<RepositorySettingModel> list = namedJdbcTemplate.query(
				QUERY_SETTINGS + "WHERE repo_id = :repoId AND service_id = :serviceId",
				new MapSqlParameterSource("repoId", repoId).addValue("serviceId", serviceId), SETTING_MAPPER);
		// Returns null when nothing matches, including a repo of another service; otherwise it
		// returns the first row.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void saveRepositorySettingProjectIds(Integer repoId, List<Integer> selectedProjectIds) {
		// An empty list would make an empty batch, so the call returns before touching the
		// database.
		if (selectedProjectIds == null || selectedProjectIds.isEmpty()) {
			return;
		}
		SqlParameterSource[] batchArgs = new SqlParameterSource[selectedProjectIds.size()];
		for (int i = 0; i < batchArgs.length; i++) {
			// One row per list entry, in list order; duplicates are not removed here.
			batchArgs[i] = new MapSqlParameterSource("repoId", repoId).addValue("projectId", selectedProjectIds.get(i));
		}
		namedJdbcTemplate.batchUpdate(
				"INSERT INTO plugin_mst_repository_project (repo_id, project_id) VALUES (:repoId, :projectId)", batchArgs);
	}

	@Override
	public void deleteProjectIdsFromPluginRepository(Integer repoId) {
		// Removes every link of the repo without checking the service.
		namedJdbcTemplate.update("DELETE FROM plugin_mst_repository_project WHERE repo_id = :repoId",
				new MapSqlParameterSource("repoId", repoId));
	}

	@Override
	public List<Integer> getSelectedProjectIdsByRepoId(Integer repoId, Integer serviceId) {
		// The join limits results to a repo of the given service, so any other repo gives an empty
		// list. Ids come back ascending.
		String sql = "SELECT p.project_id FROM plugin_mst_repository_project p "
				+ "JOIN plugin_mst_repository_settings s ON (s.repo_id = p.repo_id) "
				+ "WHERE p.repo_id = :repoId AND s.service_id = :serviceId ORDER BY p.project_id";
		return namedJdbcTemplate.queryForList(sql,
				new MapSqlParameterSource("repoId", repoId).addValue("serviceId", serviceId), Integer.class);
	}

	/**
	 * Each setting gets its selected project ids, and the projects of those ids that the map holds.
	 */
	@Override
	public List<RepositorySettingModel> getRepositorySettingDetailByServiceId(Integer serviceId,
			Map<Integer, Project> projectMap) {
		// Two queries in all: the settings first, then every link of the service, matched back in
		// memory by repo id.
		List<RepositorySettingModel> list = getRepositorySettingDetail(serviceId);
		Map<Integer, RepositorySettingModel> byRepoId = new HashMap<>();
		for (RepositorySettingModel model : list) {
			// Fresh lists for each setting, so a setting without links returns empty lists rather
			// than null.
			model.setSelectedProjectIds(new ArrayList<>());
			model.setSelectedProjectList(new ArrayList<>());
			byRepoId.put(model.getRepositoryId(), model);
		}
		String sql = "SELECT p.repo_id, p.project_id FROM plugin_mst_repository_project p "
				+ "JOIN plugin_mst_repository_settings s ON (s.repo_id = p.repo_id) "
				+ "WHERE s.service_id = :serviceId ORDER BY p.repo_id, p.project_id";
		// Rows arrive sorted by repo and then project, so each setting's ids are appended in
		// ascending order. Example: links (3,10) and (3,11), with only project 10 in the map, give
		// setting 3 the ids [10, 11] and a project list holding just project 10.
		namedJdbcTemplate.query(sql, new MapSqlParameterSource("serviceId", serviceId), rs -> {
			RepositorySettingModel model = byRepoId.get(rs.getInt("repo_id"));
			Integer projectId = rs.getInt("project_id");
			model.getSelectedProjectIds().add(projectId);
			if (projectMap.containsKey(projectId)) {
				model.getSelectedProjectList().add(projectMap.get(projectId));
			}
		});
		return list;
	}

	@Override
	public void deleteRepositorySettings(Integer serviceId, Integer repoId) {
		// Deletes only the settings row; this method leaves the link and error tables alone.
		namedJdbcTemplate.update(
				"DELETE FROM plugin_mst_repository_settings WHERE service_id = :serviceId AND repo_id = :repoId",
				new MapSqlParameterSource("serviceId", serviceId).addValue("repoId", repoId));
	}

	/**
	 * Counts the enabled settings of the service that are linked to the project.
	 */
	@Override
	public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId) {
		// COUNT(*) over the join counts one row per link between an enabled setting and the
		// project; 1 is the only value counted as enabled.
		String sql = "SELECT COUNT(*) FROM plugin_mst_repository_settings s "
				+ "JOIN plugin_mst_repository_project p ON (p.repo_id = s.repo_id) "
				+ "WHERE s.service_id = :serviceId AND p.project_id = :projectId AND s.repo_setting_enable = 1";
		return namedJdbcTemplate.queryForObject(sql,
				new MapSqlParameterSource("serviceId", serviceId).addValue("projectId", projectId), Integer.class);
	}

	@Override
	public List<RepoProjectListModel> getProjectsListOfRepository(Integer repoId, Integer serviceId) {
		// Wraps each id from getSelectedProjectIdsByRepoId, keeping its ascending order and its
		// service check.
		return getSelectedProjectIdsByRepoId(repoId, serviceId).stream().map(projectId -> {
			RepoProjectListModel model = new RepoProjectListModel();
			model.setProjectId(projectId);
			return model;
		}).collect(Collectors.toList());
	}

	/**
	 * Returns the projects of the map that are already linked to five or more settings of the
	 * service other than the one being edited (repoId, -1 or null when new).
	 */
	@Override
	public List<Project> getProjectIdsWhoseRepositoryCountGreaterThanFive(List<Integer> projectIds, Integer serviceId,
			Map<Integer, Project> projectMap, Integer repoId) {
		// The edited setting's repo_id is excluded so its own links are not counted. Example:
		// project 7 is linked to settings 1 to 5. Editing setting 3 leaves a count of 4, so 7 is
		// not returned, while a new setting (null becomes -1) sees 5 and gets 7 back.
		String sql = "SELECT p.project_id FROM plugin_mst_repository_project p "
				+ "JOIN plugin_mst_repository_settings s ON (s.repo_id = p.repo_id) "
				+ "WHERE s.service_id = :serviceId AND p.project_id IN (:projectIds) AND s.repo_id <> :repoId "
				+ "GROUP BY p.project_id HAVING COUNT(*) >= 5 ORDER BY p.project_id";
		List<Integer> ids = namedJdbcTemplate.queryForList(sql, new MapSqlParameterSource("serviceId", serviceId)
				.addValue("projectIds", projectIds).addValue("repoId", repoId == null ? -1 : repoId), Integer.class);
		List<Project> projects = new ArrayList<>();
		// Ids missing from the map are dropped, so the result can be shorter than the id list from
		// the query.
		for (Integer id : ids) {
			if (projectMap.containsKey(id)) {
				projects.add(projectMap.get(id));
			}
		}
		return projects;
	}

	/**
	 * Whether a setting of the service other than repoId already has the name.
	 */
	@Override
	public boolean isSvnNameAlreadyExist(Integer serviceId, Integer repoId, String repoName) {
		// A null repoId becomes -1, so a new setting is checked against every setting of the
		// service, while an edited setting skips its own name. A count of one or more returns
		// true.
		String sql = "SELECT COUNT(*) FROM plugin_mst_repository_settings "
				+ "WHERE service_id = :serviceId AND repo_name = :repoName AND repo_id <> :repoId";
		return namedJdbcTemplate.queryForObject(sql, new MapSqlParameterSource("serviceId", serviceId)
				.addValue("repoName", repoName).addValue("repoId", repoId == null ? -1 : repoId), Integer.class) > 0;
	}

	/**
	 * Counts the enabled settings of the service linked to any of the projects.
	 */
	@Override
	public Integer getPluginEnableForProject(Integer serviceId, List<Integer> projectIds) {
		// Returns 0 before querying, since an empty IN list cannot be written as valid SQL.
		if (projectIds == null || projectIds.isEmpty()) {
			return 0;
		}
		// COUNT DISTINCT counts each setting once even when it is linked to several of the
		// projects. Example: enabled setting 4 linked to projects 1 and 2, queried with ids [1,
		// 2], counts 1.
		String sql = "SELECT COUNT(DISTINCT s.repo_id) FROM plugin_mst_repository_settings s "
				+ "JOIN plugin_mst_repository_project p ON (p.repo_id = s.repo_id) "
				+ "WHERE s.service_id = :serviceId AND p.project_id IN (:projectIds) AND s.repo_setting_enable = 1";
		return namedJdbcTemplate.queryForObject(sql,
				new MapSqlParameterSource("serviceId", serviceId).addValue("projectIds", projectIds), Integer.class);
	}
}
