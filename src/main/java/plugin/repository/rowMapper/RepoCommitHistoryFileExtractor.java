/*
 * Turns a JDBC result set into RepoCommitHistoryFileModel objects for Spring's ResultSetExtractor,
 * one per row in row order.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryFileModel;

/**
 * This is helper class for fetch data.
 */
public class RepoCommitHistoryFileExtractor implements ResultSetExtractor<List<RepoCommitHistoryFileModel>> {

	@Override
	public List<RepoCommitHistoryFileModel> extractData(ResultSet rs) throws SQLException, DataAccessException {
		List<RepoCommitHistoryFileModel> listPluginTranSvnFileModel = null;
		// A null result set yields null, while a set with no rows yields an empty list, so callers
		// must handle both.
		if (rs != null) {
			listPluginTranSvnFileModel = new ArrayList<>();
			while (rs.next()) {
				RepoCommitHistoryFileModel repoCommitFileModel = new RepoCommitHistoryFileModel();
				// getLong and getInt return 0 for SQL NULL, so a NULL revision_id or change_type
				// becomes 0 in the model, not null.
				repoCommitFileModel.setRepoRevision(rs.getLong("revision_id"));
				repoCommitFileModel.setId(rs.getInt("id"));
				repoCommitFileModel.setFileName(rs.getString("ext_file_name"));
				repoCommitFileModel.setChangeType(rs.getInt("change_type"));
				listPluginTranSvnFileModel.add(repoCommitFileModel);
			}
		}
		return listPluginTranSvnFileModel;
	}
}
