/*
 * Declares creating the plug-in's initial tables and migrating them from a given version.
 */
package plugin.repository.service;

public interface CreateInitialSvnTablesService {

	public void createInitTables();

	public void migrateTables(String version);
}
