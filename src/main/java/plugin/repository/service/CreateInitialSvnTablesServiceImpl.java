/*
 * Creates the plugin's tables and migrates them, delegating each step to CreateSvnRepoTablesDao
 * inside one Spring transaction per call.
 */
package plugin.repository.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.dao.CreateSvnRepoTablesDao;

@Service
@Transactional
public class CreateInitialSvnTablesServiceImpl implements CreateInitialSvnTablesService {

	@Autowired
	private CreateSvnRepoTablesDao createSvnRepoTablesDao;

	/**
	 * Create all tables if not exist
	 */
	@Override
	public void createInitTables() {
		// Creation runs only when isTableExist reports false, so calling this again leaves
		// existing tables alone.
		if (!createSvnRepoTablesDao.isTableExist()) {
			createSvnRepoTablesDao.createInitTables();
		}
		
	}
	
	/**
	 * Migrate tables to the given version
	 */
	@Override
	public void migrateTables(String version) {
		createSvnRepoTablesDao.migrateTables(version);
		
	}

}
