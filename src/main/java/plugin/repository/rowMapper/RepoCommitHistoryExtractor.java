/*
 * Turns a result set of commit rows into a list of RepoCommitHistoryModel, one per row in result
 * set order, reading repo_id, ext_revision, author, message and date.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryModel;

/**
 * This is helper class for fetch commit data.
 */
public class RepoCommitHistoryExtractor implements ResultSetExtractor<List<RepoCommitHistoryModel>> {

	@Override
	public List<RepoCommitHistoryModel> extractData(ResultSet rs) throws SQLException, DataAccessException {
		List<RepoCommitHistoryModel> listRepoCommitHistoryModel = new ArrayList<>();
		// Reads until the cursor is exhausted, so an empty result gives an empty list, and bugId
		// and the file list stay unset. getInt and getLong turn a NULL id or revision into 0.
		while (rs.next()) {
			RepoCommitHistoryModel repoCommitHistoryModel = new RepoCommitHistoryModel();
			repoCommitHistoryModel.setRepositoryId(rs.getInt("repo_id"));
			repoCommitHistoryModel.setRevision(rs.getLong("ext_revision"));
			repoCommitHistoryModel.setAuthor(rs.getString("author"));
			repoCommitHistoryModel.setMessage(rs.getString("message"));
			repoCommitHistoryModel.setDate(rs.getTimestamp("date"));
			listRepoCommitHistoryModel.add(repoCommitHistoryModel);
		}
		return listRepoCommitHistoryModel;
	}
}
