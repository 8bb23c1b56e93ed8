package plugin.repository.dao;

/**
 * Creates the plugin tables and runs the migration scripts.
 */
public interface CreateSvnRepoTablesDao {

	boolean isTableExist();

	void createInitTables();

	void migrateTables(String version);
}
