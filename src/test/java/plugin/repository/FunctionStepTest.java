/*
 * Tests the host's function-step calls against one synced repository. A class setup seeds
 * services, projects, bugs and a feature value, commits four revisions and syncs them once. The
 * tests then read per-feature line counts, recorded sync errors, the running-sync flag and whether
 * a project has an enabled setting, each as a "status body" string from the host. The tests for
 * services 41 and 42 make their own settings, so they leave the counts of service 40 alone.
 */
package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 13 to 17: the host's function-step calls into the plug-in, through the started host. */
class FunctionStepTest extends HostTestBase {
	/**
	 * Id of the service 40 setting, used to read its stored revisions and files.
	 */
	private static int repoId;

	@BeforeAll
	static void data() throws Exception {
		// Starts the host and its fresh database once, shared with every class on the same base.
		host();
		db.update("INSERT INTO mst_service VALUES (40, 'S40', 0), (41, 'S41', 0), (42, 'S42', 0)");
		db.update("INSERT INTO mst_project VALUES (401, 40, 'F40', 'Steps'), (411, 41, 'F41', 'Broken'),"
				+ " (421, 42, 'F42', 'Locked')");
		db.update("INSERT INTO mst_process VALUES (40, 0), (41, 0)");
		db.update("INSERT INTO tran_bug VALUES (4010, 40, 401, 40, 5, 0), (4011, 40, 401, 40, 6, 0)");
		db.update("INSERT INTO tran_service_bug VALUES (4090, 40, 0, 2, 0)");
		db.update("INSERT INTO tran_service_bug_related_project VALUES (4090, 40, 401, 41)");
		db.update("INSERT INTO mst_metadata VALUES (40, 40, 'feature')");
		db.update("INSERT INTO mst_metadata_value VALUES (400, 40)");
		// Bug 4010 carries feature value 400, which has a mst_metadata_value row; bug 4011 carries
		// 999, which has none.
		db.update("INSERT INTO tran_bug_field VALUES (4010, 40, 401, 8, 400), (4011, 40, 401, 8, 999)");
		File wc = svnRepo("steps");
		// Revision 1 adds f.txt, g.txt and k.txt with 3, 2 and 4 lines, so 9 inserted lines under
		// F40-5.
		commit(wc, "F40-5 add", "f.txt", "1\n2\n3\n", "g.txt", "a\nb\n", "k.txt", "a\nb\nc\nd\n");
		commit(wc, "F40-5 change", "f.txt", "1\nX\n3\n4\n5\n", "k.txt", "a\nx\ny\n");
		// Revision 3 cuts g.txt to one line, a single deletion keyed only to the service-level
		// issue S40-2.
		commit(wc, "S40-2 delete", "g.txt", "a\n");
		// Revision 4 names two bugs, but its one inserted line must be counted once.
		commit(wc, "F40-5 F40-6 both", "h.txt", "h\n");
		// Project id 0 links the service's own issues and 401 links project F40.
		repoId = saveAndSync(40, "S40", "steps", repoUrl(wc), "[\"0\",\"401\"]");
	}

	/**
	 * Asks for the function-step counts of one project; scope 1 and scope 2 group them
	 * differently, as the assertions below show.
	 */
	private static String counts(int serviceId, int projectId, int scope) throws Exception {
		return get("/host/functionStepCount", "en", "serviceId", "" + serviceId, "projectId", "" + projectId,
				"scopeType", "" + scope);
	}

	/**
	 * Builds one expected JSON row for project 401; -1 stands for no process or no feature.
	 */
	private static String row(int process, int feature, int insert, int update, int delete) {
		return "{\"dataSource\":2,\"dataSourceName\":\"CATSVNPlugin\",\"projectId\":401,\"processId\":" + process
				+ ",\"featureId\":" + feature + ",\"insertCount\":" + insert + ",\"updateCount\":" + update
				+ ",\"deleteCount\":" + delete + "}";
	}

	@Test
	void syncFillsTheLineCountsOfEveryFileAndCountsEachRevisionOnceByFeature() throws Exception {
		// Feature 400 collects revisions 1, 2 and 4: inserts 9 + 2 + 1 = 12 and updates 1 + 3 = 4;
		// the one deleted line of revision 3 has no feature, so it forms the -1 row.
		assertEquals("200 [" + row(-1, -1, 0, 0, 1) + "," + row(-1, 400, 12, 4, 0) + "]", counts(40, 401, 1));
		// one removed line then two added: 1 updated, 2 inserted; three removed then two added: 3 updated
		assertEquals(List.of("1 /f.txt 3 0 0", "1 /g.txt 2 0 0", "1 /k.txt 4 0 0", "2 /f.txt 2 0 1",
				"2 /k.txt 0 0 3", "3 /g.txt 0 1 0", "4 /h.txt 1 0 0"), db.queryForList("SELECT CONCAT_WS(' ',"
				+ " r.ext_revision, f.ext_file_name, f.line_count_insert, f.line_count_delete, f.line_count_update)"
				+ " FROM plugin_tran_repository_file f JOIN plugin_tran_repository_revision r ON (r.id = f.revision_id)"
				+ " WHERE r.repo_id = ? ORDER BY r.ext_revision, f.ext_file_name", String.class, repoId));
		// Scope 2 puts rows per process first, process 40 for the feature and process 41 for the
		// service-level issue, then the same two rows as scope 1.
		assertEquals("200 [" + row(40, 400, 12, 4, 0) + "," + row(41, -1, 0, 0, 1) + "," + row(-1, -1, 0, 0, 1) + ","
				+ row(-1, 400, 12, 4, 0) + "]", counts(40, 401, 2));
		// Service 42 has no synced revisions, so its list is empty.
		assertEquals("200 []", counts(42, 421, 1));
	}

	@Test
	void errorsCountTheRecordedSyncErrors() throws Exception {
		// Service 40 synced without failure, so it has no recorded errors.
		assertEquals("200 0", get("/host/errors", "en", "serviceId", "40"));
		// Saved disabled and then enabled by SQL, so the save itself starts no sync.
		save(41, "S41", -1, "unreachable", "file:///nowhere/repo", 0, "[\"411\"]");
		db.update("UPDATE plugin_mst_repository_settings SET repo_setting_enable = 1 WHERE service_id = 41");
		// The count request still answers an empty list, and afterwards one error is recorded for
		// the unreachable path.
		assertEquals("200 []", counts(41, 411, 1));
		assertEquals("200 1", get("/host/errors", "en", "serviceId", "41"));

		// A second repository served by svnserve, which refuses anonymous access and requires a
		// login.
		File dir = Files.createTempDirectory("served").toFile();
		run(dir, "svnadmin", "create", "repo");
		Files.writeString(new File(dir, "repo/conf/svnserve.conf").toPath(),
				"[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
		Files.writeString(new File(dir, "repo/conf/passwd").toPath(), "[users]\nalice = right\n");
		int port = freePort();
		Process svnserve = svnserve(dir, port);
		try {
			// The setting now points there as alice with a stored password; the check below
			// records this as an authentication failure.
			db.update("UPDATE plugin_mst_repository_settings SET repo_path = ?, repo_user_name = 'alice',"
					+ " repo_password = 'd3Jvbmc=' WHERE service_id = 41", "svn://127.0.0.1:" + port + "/repo");
			assertEquals("200 []", counts(41, 411, 1));
		} finally {
			svnserve.destroy();
		}
		// Two count requests against failing repositories, two recorded errors.
		assertEquals("200 2", get("/host/errors", "en", "serviceId", "41"));
		// authentication failed (2), beside the unknown error (4) of the unreachable path
		assertEquals(List.of(2, 4), db.queryForList("SELECT error_id FROM plugin_tran_repository_sync_error e JOIN"
				+ " plugin_mst_repository_settings s ON (s.repo_id = e.repo_id) WHERE s.service_id = 41 ORDER BY error_id", Integer.class));
	}

	@Test
	void integrationRunsWhileAnotherTransactionHoldsTheRepository() throws Exception {
		save(42, "S42", -1, "locked", "file:///nowhere/locked", 0, "[\"421\"]");
		int locked = repoId(42, "locked");
		db.update("UPDATE plugin_mst_repository_settings SET repo_setting_enable = 1 WHERE repo_id = ?", locked);
		assertEquals("200 false", get("/host/integrationRunning", "en", "serviceId", "42", "projectId", "421"));
		// Holding the setting's row lock in another transaction makes the host report a running
		// integration; closing the connection releases it.
		try (Connection sync = lock(locked)) {
			assertEquals("200 true", get("/host/integrationRunning", "en", "serviceId", "42", "projectId", "421"));
		}
		// Turns the setting off again, so service 42 keeps no enabled setting.
		db.update("UPDATE plugin_mst_repository_settings SET repo_setting_enable = 0 WHERE repo_id = ?", locked);
	}

	@Test
	void enabledForProjectsWhenAnEnabledSettingLinksOne() throws Exception {
		// True as soon as one listed project, here 401, has an enabled setting; 999 alone gives
		// false, and service 42 has none enabled for 401.
		assertEquals("200 true", get("/host/enabledForProjects", "en", "serviceId", "40", "projectIds", "999,401"));
		assertEquals("200 false", get("/host/enabledForProjects", "en", "serviceId", "40", "projectIds", "999"));
		assertEquals("200 false", get("/host/enabledForProjects", "en", "serviceId", "42", "projectIds", "401"));
	}
}
