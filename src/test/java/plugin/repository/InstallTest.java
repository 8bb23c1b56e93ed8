/*
 * Checks install and upgrade against a fresh database, the settings menu text per locale, and the
 * answer to an unknown action.
 */
package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import net.catcloud.plugin.host.Launcher;

/** Jobs 1 (install and upgrade), 2 (settings menu) and 18 (unknown action). */
class InstallTest extends HostTestBase {

	@Test
	void firstStartCreatesTablesAndLaterStartsMigrateOnlyFromOlderVersions() throws Exception {
		// A separate database, so the table counts here do not see other classes' data.
		freshDatabase("cat_install");
		Launcher first = Launcher.start(JAR, 0);
		JdbcTemplate jdbc = new JdbcTemplate(first.getDataSource());
		first.stop();
		assertEquals(List.of("1.3.3"), jdbc.queryForList("SELECT version FROM mst_plugin", String.class));
		// The first start creates six tables whose names begin with plugin_.
		assertEquals(6, tables(jdbc));

		// same version stored: no migration, so the dropped table stays away
		jdbc.execute("DROP TABLE plugin_mst_repository_settings");
		Launcher.start(JAR, 0).stop();
		assertEquals(5, tables(jdbc));

		// an older version stored: migration runs and creates what is missing
		jdbc.update("UPDATE mst_plugin SET version = '1.3.2'");
		Launcher.start(JAR, 0).stop();
		// Only the missing table is recreated, and the stored version moves up to 1.3.3.
		assertEquals(6, tables(jdbc));
		assertEquals(List.of("1.3.3"), jdbc.queryForList("SELECT version FROM mst_plugin", String.class));
	}

	/**
	 * The backslash makes the underscore literal, since LIKE would otherwise let it match any
	 * single character.
	 */
	private static int tables(JdbcTemplate jdbc) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'cat_install'"
				+ " AND table_name LIKE 'plugin\\_%'", Integer.class);
	}

	@Test
	void settingsMenuInEnglishAndJapanese() throws Exception {
		assertEquals("200 {\"title\":\"SVN integration\",\"description\":\"Link Subversion commits to bugs\"}",
				get("/host/settingMenu", "en"));
		assertEquals("200 {\"title\":\"SVN連携\",\"description\":\"Subversionのコミットを課題に連携します\"}",
				get("/host/settingMenu", "ja"));
	}

	@Test
	void unknownActionAnswers404() throws Exception {
		// The host answers 404 and names the action it did not know.
		assertEquals("404 Unknown action=nothing", action("nothing"));
	}
}
