/*
 * Checks whether the plugin's tables exist, and builds or upgrades them by running SQL scripts
 * from the classpath against the "dataSourceCust" database. isTableExist probes one settings
 * table. createInitTables runs the initial creation script, and migrateTables runs a script chosen
 * by a version string. Both script runners set up a ResourceDatabasePopulator the same way and run
 * it against the template's DataSource.
 */
package plugin.repository.dao;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Repository;

@Repository
public class CreateSvnRepoTablesDaoImpl implements CreateSvnRepoTablesDao {

    private JdbcTemplate jdbcTemplate;

    @Autowired
    @Qualifier("dataSourceCust")
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * Tests for the table's presence, not its content: a missing table gives
     * BadSqlGrammarException and returns false, while an existing but empty table gives
     * EmptyResultDataAccessException and still returns true.
     */
    @Override
    public boolean isTableExist() {
        String sql = "SELECT 1 FROM plugin_mst_repository_settings limit 1";
        try {
            jdbcTemplate.queryForObject(sql, Integer.class);

            return true;
        } catch (BadSqlGrammarException e) {
            return false;
        } catch (EmptyResultDataAccessException e) {
            return true;
        }
    }

    @Override
    public void createInitTables() {
        // By ResourceDatabasePopulator's default, a failing statement in the script throws and
        // stops the statements after it.
        ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
        ClassPathResource c = new ClassPathResource("sql/init_create_tables.sql");

        rdp.setSqlScriptEncoding("UTF-8");

        rdp.addScript(c);
        // execute takes the connection bound to the current transaction if there is one, so the
        // script runs inside that transaction, and releases it afterwards.
        rdp.execute(jdbcTemplate.getDataSource());
    }

    @Override
    public void migrateTables(String version) {
        ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
        // The version is spliced into the script name, so "1.2" loads sql/migrate_tables_1.2.sql;
        // if no such resource exists, execute fails because the script cannot be read.
        ClassPathResource c = new ClassPathResource("sql/migrate_tables_" + version + ".sql");

        rdp.setSqlScriptEncoding("UTF-8");

        rdp.addScript(c);
        rdp.execute(jdbcTemplate.getDataSource());
    }
}
